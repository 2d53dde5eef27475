/*
 * Runs a caller-supplied function inside a MongoDB transaction on a session from the injected
 * session factory, and returns the function's result once the transaction commits. The protected
 * wrappers open one session, pass it to the private recursive worker, and close it in a finally
 * block after all attempts are done, so every retry reuses that same session. Subclasses also get
 * a collection factory bound to their collection type.
 */
package mongo_client;

import com.google.inject.Inject;
import com.mongodb.ErrorCategory;
import com.mongodb.Function;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.client.ClientSession;

import mongo_client.factory.MongoCollectionFactory;
import mongo_client.factory.MongoSessionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMongoDao<T extends MongoCollection> {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Inject
    MongoSessionFactory sessionFactory;

    @Inject
    protected MongoCollectionFactory<T> mongoCollectionFactory;

    protected <R> R atomicActionInSession(Function<ClientSession, R> function){
        // A retry count of zero gives exactly one attempt, so any failed bulk write is rethrown at
        // once.
        return atomicActionWithRetryInSession(0, function);
    }

    protected <R> R atomicActionWithRetryInSession(int retryCount, Function<ClientSession, R> function){
        ClientSession session = sessionFactory.getSession();
        try{
            return atomicActionWithRetryInSession(session, retryCount, function);
        } finally {
            session.close();
        }
    }

    private <R> R atomicActionWithRetryInSession(ClientSession session, int retryCount, Function<ClientSession, R> function){
        try{
            session.startTransaction();
            R res = function.apply(session);
            session.commitTransaction();
            return res;
        } catch (MongoBulkWriteException e) {
            logger.error("atomicActionWithRetryInSession: Transaction Failed. Pending Retry count: {}, error: {}", retryCount, e);
            // Aborting first lets the next attempt start a new transaction on the same session.
            session.abortTransaction();
            // Retry only when every write error is a duplicate key error
            boolean shouldRetry = e.getWriteErrors().stream().noneMatch(writeError -> writeError.getCategory() != ErrorCategory.DUPLICATE_KEY);
            // With retryCount 2, failures made only of duplicate-key errors allow up to three
            // attempts before the last exception is rethrown; an exception with no write errors
            // also counts as retryable, since noneMatch is true on an empty list.
            if(shouldRetry && retryCount > 0){
                return atomicActionWithRetryInSession(session, retryCount - 1, function);
            } else {
                throw e;
            }
        }catch (Exception e){
            logger.error("atomicActionWithRetryInSession: Transaction Failed. Retry exhausted. Error: ", e);
            throw e;
        }
    }
}
