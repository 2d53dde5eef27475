/*
 * Hands out MongoDB document collections for descriptors that name a database and a collection,
 * caching the database handle per descriptor in a concurrent map. Lookups read the map without a
 * lock and fall back to a synchronized method only when the entry is missing.
 */
package mongo_client.factory;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.util.concurrent.ConcurrentHashMap;

import mongo_client.MongoCollection;

import org.bson.Document;

@Singleton
public class MongoCollectionFactory<T extends MongoCollection> {
    /**
     * Keys are the descriptors themselves, so caching relies on their equals and hashCode.
     */
    private final ConcurrentHashMap<T, MongoDatabase> databaseMap;
    private final MongoClient mongoClient;

    @Inject
    public MongoCollectionFactory(MongoClient mongoClient) {
        this.mongoClient = mongoClient;
        databaseMap = new ConcurrentHashMap<>();
    }

    private synchronized MongoDatabase instantiateReferenceToDB(T mongoCollection){
        MongoDatabase mongoDatabase = databaseMap.get(mongoCollection);
        // The map is read again under the lock so that two threads missing at the same time still
        // store only one handle per descriptor.
        if(mongoDatabase == null){
            mongoDatabase = mongoClient.getDatabase(mongoCollection.getDatabaseName());
            databaseMap.put(mongoCollection, mongoDatabase);
        }
        return mongoDatabase;
    }

    private MongoDatabase getDatabase(T mongoCollection){
        MongoDatabase mongoDatabase = databaseMap.get(mongoCollection);
        if(mongoDatabase != null){
            return mongoDatabase;
        } else {
            return instantiateReferenceToDB(mongoCollection);
        }
    }

    public com.mongodb.client.MongoCollection<Document> getCollection(T mongoCollection){
        return getDatabase(mongoCollection).getCollection(mongoCollection.getCollectionName());
    }

}
