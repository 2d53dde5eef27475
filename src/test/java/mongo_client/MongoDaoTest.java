/*
 * Tests the DAO base class against an in-process mongo-java-server whose backend accepts sessions
 * and transactions. One server, client and DAO are shared by all tests; they are started before
 * the class and closed after it. Retry tests go through the run helper, which counts attempts in
 * the static runs field and checks afterwards that the action's session was closed.
 */
package mongo_client;

import static org.junit.Assert.*;

import com.google.inject.Guice;
import com.mongodb.Function;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.bulk.BulkWriteError;
import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.client.ClientSession;

import de.bwaldvogel.mongo.MongoServer;

import example.Example.RecordDao;
import example.Example.Records;

import java.util.List;

import mongo_stub.MongoServerStub;

import org.bson.BsonDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MongoDaoTest {
    private static MongoServer server;
    private static MongoClient client;
    private static RecordDao dao;
    private static int runs;

    @BeforeClass
    public static void start() {
        server = new MongoServer(new MongoServerStub());
        client = new MongoClient(new ServerAddress(server.bind()));
        // Binding only the client is enough for Guice to build the DAO and its injected factories,
        // which the first test checks.
        dao = Guice.createInjector(binder -> binder.bind(MongoClient.class).toInstance(client))
                .getInstance(RecordDao.class);
    }

    @AfterClass
    public static void stop() {
        client.close();
        server.shutdownNow();
    }

    @Test
    public void daoMadeByGuiceGetsBothFactoriesOnTheBoundClient() {
        assertEquals("example.records",
                dao.mongoCollectionFactory.getCollection(Records.RECORDS).getNamespace().getFullName());
        // Try-with-resources closes the session. Its originator must be the very client bound
        // above.
        try (ClientSession session = ((AbstractMongoDao<?>) dao).sessionFactory.getSession()) {
            assertSame(client, session.getOriginator());
        }
    }

    @Test
    public void atomicActionRunsInATransaction() {
        assertTrue(dao.atomicActionInSession(ClientSession::hasActiveTransaction));
    }

    @Test
    public void duplicateKeyIsRetriedUntilRetriesAreUsedUp() {
        // The first store takes 30. The second finds 30 taken, retries once and gets 31.
        assertEquals(30, dao.store(30));
        assertEquals(31, dao.store(30));
        // Code 11000 is the duplicate-key code, so with two retries allowed it runs three times
        // before the exception escapes.
        assertThrows(MongoBulkWriteException.class, () -> run(bulkWriteError(11000)));
        assertEquals(3, runs);
    }

    @Test
    public void otherFailuresAreRethrownAfterOneRun() {
        // Any other code, and any non-Mongo exception, is rethrown after a single run.
        assertThrows(MongoBulkWriteException.class, () -> run(bulkWriteError(121)));
        assertEquals(1, runs);
        assertThrows(ArithmeticException.class, () -> run(session -> 1 / 0));
        assertEquals(1, runs);
    }

    /**
     * Builds an action that always fails the way insertMany reports a write error: a bulk-write
     * exception carrying one error with the given code.
     */
    private static Function<ClientSession, Object> bulkWriteError(int code) {
        return session -> {
            throw new MongoBulkWriteException(BulkWriteResult.unacknowledged(),
                    List.of(new BulkWriteError(code, "", new BsonDocument(), 0)), null, new ServerAddress());
        };
    }

    /** Runs the function with two retries allowed, counting its runs; its session must be closed after. */
    private static <R> R run(Function<ClientSession, R> function) {
        ClientSession[] used = new ClientSession[1];
        // Reset on each call, because runs is static and shared across tests.
        runs = 0;
        try {
            return dao.atomicActionWithRetryInSession(2, session -> {
                used[0] = session;
                runs++;
                return function.apply(session);
            });
        } finally {
            // This is in finally so the closed-session check also holds when the action throws.
            assertThrows(IllegalStateException.class, used[0]::getServerSession);
        }
    }
}
