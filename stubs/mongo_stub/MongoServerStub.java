package mongo_stub;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

/**
 * Stand-in for a MongoDB server: mongo-java-server's in-memory backend, plus what the driver needs for
 * sessions and transactions. Writes apply as they arrive, so commit and abort only answer ok.
 */
public class MongoServerStub extends MemoryBackend {
    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        if (command.equals("commitTransaction") || command.equals("abortTransaction")) {
            return new Document("ok", 1.0);
        }
        Document response = super.handleCommand(channel, databaseName, command, query);
        if (response.containsKey("maxWireVersion")) {
            response.put("logicalSessionTimeoutMinutes", 30);
        }
        return response;
    }

    /** Starts the stand-in on localhost at the port given as the first argument. */
    public static void main(String[] args) {
        new MongoServer(new MongoServerStub()).bind("localhost", Integer.parseInt(args[0]));
    }
}
