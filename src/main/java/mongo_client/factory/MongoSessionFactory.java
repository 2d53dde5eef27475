/*
 * Hands out client sessions, each newly started on the one injected MongoClient, from a single
 * Guice-managed instance.
 */
package mongo_client.factory;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mongodb.MongoClient;
import com.mongodb.client.ClientSession;

@Singleton
public class MongoSessionFactory {
    private final MongoClient mongoClient;

    @Inject
    public MongoSessionFactory(MongoClient mongoClient) {
        this.mongoClient = mongoClient;
    }

    public ClientSession getSession(){
        // Each call opens a new session that the caller must close.
        return mongoClient.startSession();
    }
}
