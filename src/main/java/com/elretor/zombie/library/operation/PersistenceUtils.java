/*
 * Turns collections of content into Base64 text and rebuilds them from such data. The writers do
 * not write the objects themselves: they write counts and local storage IDs with Java object
 * streams. A collection is stored as an int count followed by that many UTF IDs. A map is stored
 * as an int entry count, then for each entry an int count, a UTF key and the UTF IDs. The readers
 * take a stream placed at that data and resolve each ID through a Queryable. The single-object
 * methods use plain Java serialization instead.
 */
package com.elretor.zombie.library.operation;

import android.util.Base64;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils {

    @Inject
    public PersistenceUtils() {
    }

    /**
     * Adds only IDs that resolve, so the collection can end up smaller than the stored count: a
     * count of 3 with one unknown ID adds 2 objects. The failure is only logged, and SQL and I/O
     * errors propagate.
     */
    public <T> void readPersistedObjectCollection(ObjectInputStream objectInputStream, Collection<T> objectCollectionToFill, Queryable<T> dbTable) throws IOException, SQLException {
        int size = objectInputStream.readInt();
        for(int i = 0; i < size; i++){
            String toQuery = objectInputStream.readUTF();
            T obj = dbTable.queryForId(toQuery);

            if (obj != null) {
                objectCollectionToFill.add(obj);
            } else {
                DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + toQuery);
            }
        }
    }

    /**
     * Each collection gets its own count and ID block, with no overall count, so a reader must
     * call readPersistedObjectCollection once per collection, in the same order. Locking each
     * collection keeps its size and its iteration consistent for threads that lock the same
     * object. Returns null if the stream fails.
     */
    public String writeObjectCollectionsForPersistence(Iterable<? extends Collection<? extends Content<?>>> parts) throws IOException {
        ByteArrayOutputStream baos = null;
        String serializedResults = null;
        try {
            baos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(baos);
            for(Collection<? extends Content<?>> collection: parts) {
                synchronized (collection) {
                    out.writeInt(collection.size());
                    for (Content<?> obj : collection) {
                        out.writeUTF(obj.getLocalStorageId());
                    }
                }
            }
            // The ObjectOutputStream buffers its data, so it must be closed before toByteArray, or
            // the tail would be missing.
            out.close();
            serializedResults = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch(IOException e){
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
            return serializedResults;
        }

        // Closing the byte array stream happens only after the result is built, so a failure here
        // is logged and the encoded string is still returned.
        try{
            baos.close();
        } catch(IOException e){
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
        }

        return serializedResults;
    }

    /**
     * Reads each entry's count before its key, to match the write order. An entry whose IDs all
     * fail to resolve is still stored, as an empty list. A repeated key replaces the earlier list.
     */
    public <T> void readPersistedObjectMap(ObjectInputStream objectInputStream, Map<String, ArrayList<T>> objectCollectionToFill, Queryable<T> dbTable) throws IOException, SQLException {
        int mapSize = objectInputStream.readInt();
        for (int mapPos = 0; mapPos < mapSize; mapPos ++ ){
            int valueSize = objectInputStream.readInt();
            String key = objectInputStream.readUTF();
            ArrayList<T> dataToInsert = new ArrayList<T>();
            for(int i = 0; i < valueSize; i++){
                String toQuery = objectInputStream.readUTF();
                T obj = dbTable.queryForId(toQuery);

                if(obj != null){
                    dataToInsert.add(obj);
                } else {
                    DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + toQuery);
                }
            }
            objectCollectionToFill.put(key, dataToInsert);
        }
    }

    /**
     * The map's size is written first, so readPersistedObjectMap knows how many entries to read.
     */
    public String writeObjectMapForPersistence(Map<String, ? extends Collection<? extends  Content<?>>> parts) throws IOException {
        ByteArrayOutputStream baos = null;
        String serializedResults = null;
        try {
            baos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(baos);
            out.writeInt(parts.size());
            for(Map.Entry<String, ? extends Collection<? extends Content<?>>> entry: parts.entrySet()) {
                synchronized (entry.getValue()) {
                    out.writeInt(entry.getValue().size());
                    out.writeUTF(entry.getKey());
                    for (Content<?> content : entry.getValue()) {
                        out.writeUTF(content.getLocalStorageId());
                    }
                }
            }
            out.close();
            serializedResults = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch(IOException e){
               DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
               return serializedResults;
        }

        try {
            baos.close();
        } catch (IOException e){
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
        }

        return serializedResults;
    }

    /**
     * A class that cannot be found yields null after logging, while other I/O errors propagate to
     * the caller.
     */
    public  Object readPersistedObject(ObjectInputStream objectInputStream) throws IOException {
        Object obj = null;
        try {
            obj = objectInputStream.readObject();
            if(obj == null){
                // this should never occur
                //noinspection DpsLoggingConventions
                DpsLog.e(DpsLogCategory.DATABASE, "Read object return null");
            }
        } catch (ClassNotFoundException e) {
            DpsLog.e(DpsLogCategory.DATABASE, "ClassNotFoundException: There was a problem de-serializing the content ");
        }
        return obj;
    }

    /**
     * Any IOException during writing, such as an object that is not serializable, is logged and
     * the method returns null.
     */
    public <T> String writeObjectForPersistence(T obj) throws IOException {
        ByteArrayOutputStream baos= null;
        String serializedResults = null;
        try {
            baos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(baos);
            out.writeObject(obj);
            out.close();
            serializedResults = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            baos.close();
        }
        catch(IOException e){
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the content");
        }

        return serializedResults;
    }

}
