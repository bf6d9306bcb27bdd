package kd.bos.dataentity.metadata;

/**
 * Stand-in for the platform: the type of a data entity.
 */
public interface IDataEntityType {
    String getName();
}
