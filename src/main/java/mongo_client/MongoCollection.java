package mongo_client;

/**
 * Implementations serve as HashMap keys, so equals and hashCode matter.
 */
public interface MongoCollection {
    /// Name of the database that holds this collection
    String getDatabaseName();

    /// Name of the collection inside the database
    String getCollectionName();
}
