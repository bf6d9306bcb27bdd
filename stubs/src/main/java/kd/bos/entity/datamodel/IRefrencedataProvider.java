package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Stand-in for the platform: fills the referenced data of loaded entities.
 */
public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntitys, IDataEntityType dType);
}
