/*
 * Lets a persisted field that holds an Operation be stored as a string column containing the
 * operation's id. On read, the id is looked up in the SectionDownload, SectionUpdate,
 * FolioDownload and FolioUpdate tables in that order, and the first match wins. Unlike
 * FolioPartType, an id found in none of the tables reads back as null instead of failing. On
 * write, only operations that are Persistable keep their id; every other value is stored as SQL
 * null. Callers share one instance obtained through getSingleton.
 */
package com.elretor.zombie.persistence.datatypes;

import com.elretor.zombie.library.operation.FolioDownload;
import com.elretor.zombie.library.operation.FolioUpdate;
import com.elretor.zombie.library.operation.Operation;
import com.elretor.zombie.library.operation.SectionDownload;
import com.elretor.zombie.library.operation.SectionUpdate;
import com.elretor.zombie.persistence.Persistable;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class OperationType extends BaseDataType
{
	/**
	 * Shared instance returned by getSingleton; the no-argument constructor is private.
	 */
	private static final OperationType _singleton = new OperationType();
	private static final String[] _associatedClassNames = { "com.elretor.zombie.utils.operation.Operation" };
	
	private OperationType()
	{
		super(SqlType.STRING, new Class<?>[ 0 ]);
	}	
	
	protected OperationType(SqlType sqlType, Class<?>[] classes)
	{
		super(sqlType, classes);
	}

	public static OperationType getSingleton()
	{
		return _singleton;
	}
	
	@Override
	public String[] getAssociatedClassNames()
	{
		return _associatedClassNames;
	}

	/** Looks the id up in each operation table in turn; null if none has it. */
	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException
	{
		final String id = (String)sqlArg;
		
		// The query order matters: an id present in more than one table resolves to the earliest
		// table in this chain.
		Operation obj = (Operation)SectionDownload.getDao().queryForId(id);
		if(obj == null)
		{
			obj = (Operation)SectionUpdate.getDao().queryForId(id);
			if(obj == null)
			{
				obj = (Operation)FolioDownload.getDao().queryForId(id);
				if(obj == null)
				{
					obj = (Operation)FolioUpdate.getDao().queryForId(id);
					if(obj == null)
						obj = null;
				}
			}
		}
		
		// Null here means no operation table holds the id, so the field reads back empty.
		return obj;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException
	{
		try
		{
			final Operation obj = (Operation)javaObject;
			// instanceof is false for null as well, so a null field and a non-Persistable
			// operation both become SQL null and read back as null.
			return (obj instanceof Persistable) ? obj.getId() : null;
		}
		catch (final Exception e)
		{
			// A value that is not an Operation fails the cast and is rethrown as an SQLException.
			throw SqlExceptionUtil.create("Could not serialize Operation: " + javaObject, e);
		}
	}

	// BaseDataType Methods

	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException
	{
		// Fields of this type cannot declare a default value.
		throw new SQLException("Default values for Operation types are not supported");
	}

	//resultToSqlArg
	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException
	{
		// The raw id text is passed unchanged to sqlArgToJava.
		return results.getString(columnPos);
	}

	@Override
	public boolean isValidForField(Field field)
	{
		// Accepts fields declared as Operation or any subtype of it.
		return Operation.class.isAssignableFrom(field.getType());
	}

	@Override
	public boolean isComparable()
	{
		return false;
	}

	@Override
	public boolean isAppropriateId()
	{
		return false;
	}

	@Override
	public Class<?> getPrimaryClass()
	{
		return Operation.class;
	}
}
