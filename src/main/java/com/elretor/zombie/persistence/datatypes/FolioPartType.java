/*
 * Lets a persisted field that holds a FolioPart be stored as a string column containing the part's
 * local storage id, and rebuilds the part from that id when a row is read. On read, the id is
 * looked up in the Article table first and then in the OtherFolioPart table; an id found in
 * neither fails the read with an SQLException. Callers share one instance obtained through
 * getSingleton.
 */
package com.elretor.zombie.persistence.datatypes;

import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.FolioPart;
import com.elretor.zombie.model.OtherFolioPart;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class FolioPartType extends BaseDataType
{
	/**
	 * Shared instance handed out by getSingleton; the no-argument constructor is private, so only
	 * subclasses can build others.
	 */
	private static final FolioPartType _singleton = new FolioPartType();
	private static final String[] _associatedClassNames = { FolioPart.class.getName() };
	
	private FolioPartType()
	{
		// Values are kept in a string column, and no classes are passed in the class array.
		super(SqlType.STRING, new Class<?>[ 0 ]);
	}	
	
	protected FolioPartType(SqlType sqlType, Class<?>[] classes)
	{
		super(sqlType, classes);
	}

	public static FolioPartType getSingleton()
	{
		return _singleton;
	}
	
	@Override
	public String[] getAssociatedClassNames()
	{
		return _associatedClassNames;
	}

	/** Looks the id up as an Article first, then as any other folio part. */
	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException
	{
		final String id = (String)sqlArg;
		
		// Article is queried first, so an id present in both tables resolves to the Article.
		FolioPart obj = (FolioPart)Article.getDao().queryForId(id);
		if(obj == null)
		{
			obj = (FolioPart)OtherFolioPart.getDao().queryForId(id);
			// An id found in neither table aborts the row read instead of leaving the field null.
			if(obj == null)
				throw new SQLException("Could not find FolioPart for id: " + id);
		}
		
		return obj;
	}

	//javaToSqlArg
	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException
	{
		try
		{
			final FolioPart obj = (FolioPart)javaObject;
			// A null part is stored as SQL null; otherwise only its local storage id is written,
			// never its contents.
			return obj == null ? null : obj.getLocalStorageId();
		}
		catch (final Exception e)
		{
			// A value that is not a FolioPart fails the cast and is rethrown here as an
			// SQLException.
			throw SqlExceptionUtil.create("Could not serialize FolioPart: " + javaObject, e);
		}
	}

	// BaseDataType Methods

	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException
	{
		throw new SQLException("Default values for FolioPart types are not supported");
	}

	//resultToSqlArg
	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException
	{
		// The raw column text is handed on unchanged; sqlArgToJava then resolves it into a part.
		return results.getString(columnPos);
	}

	@Override
	public boolean isValidForField(Field field)
	{
		// Accepts fields declared as FolioPart or any subtype of it.
		return FolioPart.class.isAssignableFrom(field.getType());
	}

	@Override
	public boolean isComparable()
	{
		return true;
	}

	@Override
	public boolean isAppropriateId()
	{
		// This type cannot be used for an id column.
		return false;
	}

	@Override
	public Class<?> getPrimaryClass()
	{
		return FolioPart.class;
	}
}
