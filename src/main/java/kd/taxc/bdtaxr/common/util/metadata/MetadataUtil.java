/*
 * Passes the id straight to MetadataServiceHelper.getDataEntityType and returns the main entity
 * type it gives.
 */
package kd.taxc.bdtaxr.common.util.metadata;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 元数据查询；实体不存在时抛出异常
 */
public class MetadataUtil {

    public static MainEntityType getEntityById(String entityId) {
        return MetadataServiceHelper.getDataEntityType(entityId);
    }
}
