/*
 * Shows a DAO over one collection. main connects to the URI in the first argument and has Guice
 * build the DAO with that client bound. It then stores one record for each later argument,
 * starting the key search at that number.
 */
package example;

import com.google.inject.Guice;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import java.util.List;

import mongo_client.AbstractMongoDao;
import mongo_client.MongoCollection;

import org.bson.Document;

public class Example {
    public enum Records implements MongoCollection {
        RECORDS;

        public String getDatabaseName() {
            return "example";
        }

        public String getCollectionName() {
            return "records";
        }
    }

    public static class RecordDao extends AbstractMongoDao<Records> {
        /** A taken key is a duplicate-key bulk-write error, so the next run tries the next key. */
        public int store(int from) {
            // A one-element array lets the lambda advance the key between runs. Starting one below
            // makes the first run try from itself.
            int[] key = {from - 1};
            // For example, store(30) called twice: the second call's first run finds 30 taken, so
            // the retry inserts 31 and returns it.
            return atomicActionWithRetryInSession(10, session -> {
                key[0]++;
                mongoCollectionFactory.getCollection(Records.RECORDS)
                        .insertMany(session, List.of(new Document("_id", key[0])));
                return key[0];
            });
        }
    }

    public static void main(String[] args) {
        MongoClient client = new MongoClient(new MongoClientURI(args[0]));
        RecordDao dao = Guice.createInjector(binder -> binder.bind(MongoClient.class).toInstance(client))
                .getInstance(RecordDao.class);
        for (int i = 1; i < args.length; i++) {
            System.out.println("from " + args[i] + ": stored under key " + dao.store(Integer.parseInt(args[i])));
        }
        // Closed after all stores, since every store reuses this one client.
        client.close();
    }
}
