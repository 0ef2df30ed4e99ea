/*
 * Upgrades the saved filter conditions of three rule entities so that invoice-type conditions
 * refer to invoice-type base data instead of plain values. It loads every bd_invoicetype record
 * once into number-to-id and number-to-name maps. For each rule entity that exists in metadata, it
 * loads the rules whose entry filter text mentions the invoice type, rewrites each matching
 * entry's condition JSON and display text, and saves the rules back. metaIsExist guards every
 * load, so a missing entity is skipped instead of failing. Any exception stops the remaining work
 * and is only logged.
 */
package kd.taxc.tcsd.service.impl.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.Base39Coder;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 发票类型字段取值来源修改
 */
public class InvoiceTypeUpgradeService implements IUpgradeService {
    /**
     * Maps each rule entity number to the entry collection whose filtercondition and conditionjson
     * fields are queried; all three keys name the same collection.
     */
    private static Map<String, String> ruleEntryMap = new HashMap<>();

    private static final Log LOGGER = LogFactory.getLog(InvoiceTypeUpgradeService.class);

    static {
        ruleEntryMap.put("tcsd_rule_cqzysj", "entryentity");
        ruleEntryMap.put("tcsd_rule_yshtpz", "entryentity");
        ruleEntryMap.put("tcsd_rule_zjzb", "entryentity");
    }


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        // update catches and logs its own exceptions, so the result is successful even when
        // nothing was changed.
        update();
        result.setLog(ResManager.loadKDString("更新TCSD发票类型过程", "InvoiceTypeUpgradeService_0", "taxc-tcsd-mservice"));

        return result;
    }

    private static void update() {
        try {
            Boolean isExist = metaIsExist("bd_invoicetype");
            if (!isExist) {
                return;
            }
            DynamicObject[] invoicetypes = BusinessDataServiceHelper.load("bd_invoicetype", "id,number,name", null);
            // Collectors.toMap throws on a repeated invoice type number; that exception reaches
            // the catch below and ends the upgrade before any rule is saved.
            Map<String, String> invoiceTypeMap = Arrays.stream(invoicetypes).collect(Collectors.toMap(o -> o.getString("number"), o -> o.getString("id")));
            Map<String, String> invoiceTypeNameMap = Arrays.stream(invoicetypes).collect(Collectors.toMap(o -> o.getString("number"), o -> o.getString("name")));
            for (Map.Entry<String, String> entry : ruleEntryMap.entrySet()) {
                // 过滤条件包含发票类型的规则
                QFilter qFilter = new QFilter(entry.getValue() + ".filtercondition", "like", ResManager.loadKDString("%发票类型%", "InvoiceTypeUpgradeService_2", "taxc-tcsd-mservice"));
                isExist = metaIsExist(entry.getKey());
                if (!isExist) {
                    continue;
                }
                // Only the id and the two entry fields are read. Entries are checked again one by
                // one below, because a loaded rule can also hold entries that do not mention the
                // label.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entry.getKey(), "id," + entry.getValue() + ".filtercondition," + entry.getValue() + ".conditionjson", new QFilter[]{qFilter});
                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    Arrays.stream(dynamicObjects).forEach(o -> {
                        // 1.更新发票类型条件，取值来源修改 基础值->基础数据
                        // 2.更新过滤条件展示字段
                        DynamicObjectCollection dynamicObjectCollection = o.getDynamicObjectCollection("entryentity");
                        if (dynamicObjectCollection == null || dynamicObjectCollection.size() <= 0) {
                            return;
                        }
                        dynamicObjectCollection.stream().forEach(e -> {
                            String filterCondition = e.getString("filtercondition");
                            if (StringUtils.isNotEmpty(filterCondition) && filterCondition.contains(ResManager.loadKDString("发票类型", "InvoiceTypeUpgradeService_3", "taxc-tcsd-mservice"))) {
                                //conditionjson处理
                                String conditionJson = e.getString("conditionjson");
                                // The JSON is parsed into plain maps. FilterRow is taken as a list
                                // of rows, each with a FieldName and a Value list whose items
                                // carry their own Value key.
                                Map<String, Object> conditionMap = JsonUtil.fromJson(conditionJson, Map.class);
                                List<Map<String, Object>> simpleFilterRows = (List<Map<String, Object>>) conditionMap.get("FilterRow");
                                List<String> types = new ArrayList<>();
                                simpleFilterRows.forEach(s -> {
                                    // Only rows on the type field change. The field becomes
                                    // baseinvoicetype.number, and each listed number gets a
                                    // BaseDataIds item with a freshly generated Base39 id and the
                                    // matching invoice type id. For number 01 with id 123 and name
                                    // N, the item is {Id: new id, Value: 123} and N is added to
                                    // types. An unknown number gives a null Value and a null name.
                                    if ("type".equals(s.get("FieldName"))) {
                                        s.put("FieldName", "baseinvoicetype.number");
                                        List<Map<String, Object>> baseDataIds = new ArrayList<>();
                                        List<Map<String, Object>> values = (List<Map<String, Object>>) s.get("Value");
                                        values.stream().forEach(v -> {
                                            Map<String, Object> map = new HashMap<>();
                                            map.put("Id", Base39Coder.toString(IDService.get().genLongId()));
                                            map.put("Value", invoiceTypeMap.get(v.get("Value")));
                                            types.add(invoiceTypeNameMap.get(v.get("Value")));
                                            baseDataIds.add(map);
                                        });
                                        s.put("BaseDataIds", baseDataIds);
                                    }
                                });

                                conditionMap.put("FilterRow", simpleFilterRows);
                                // The rewritten map replaces the stored conditionjson even when no
                                // type row was found.
                                e.set("conditionjson", JsonUtil.toJson(conditionMap));

                                // The display text is rebuilt only when at least one type value
                                // was converted.
                                if (CollectionUtils.isNotEmpty(types)) {
                                    //过滤条件处理
                                    String[] filterConditions = e.getString("filtercondition").split(ResManager.loadKDString("并且", "InvoiceTypeUpgradeService_4", "taxc-tcsd-mservice"));
                                    List<String> newFilterConditions = new ArrayList<>();
                                    Arrays.asList(filterConditions).forEach(f -> {
                                        if (f.contains(ResManager.loadKDString("发票类型", "InvoiceTypeUpgradeService_3", "taxc-tcsd-mservice"))) {
                                            // The segment is split on single spaces. Token 0
                                            // becomes the invoice type name label and token 2
                                            // becomes the converted names joined with ";", so a
                                            // segment with fewer than three tokens throws into the
                                            // outer catch. For example, "label op 01" with name N
                                            // becomes "name-label op N".
                                            String[] tempFilterConditions = f.split(" ");
                                            tempFilterConditions[0] = ResManager.loadKDString("发票类型名称", "InvoiceTypeUpgradeService_5", "taxc-tcsd-mservice");
                                            tempFilterConditions[2] = String.join(";", types);
                                            newFilterConditions.add(StringUtils.join(tempFilterConditions, " "));
                                        } else {
                                            newFilterConditions.add(f);
                                        }
                                    });

                                    if (CollectionUtils.isNotEmpty(newFilterConditions)) {
                                        // Several segments are joined back with the same "and"
                                        // word; a single segment is stored unchanged.
                                        if (newFilterConditions.size() > 1) {
                                            e.set("filtercondition", StringUtils.join(newFilterConditions.toArray(), ResManager.loadKDString("并且", "InvoiceTypeUpgradeService_4", "taxc-tcsd-mservice")));
                                        } else {
                                            e.set("filtercondition", newFilterConditions.get(0));
                                        }
                                    }
                                }
                            }
                        });
                    });
                    // Every loaded rule of this entity is saved, including rules whose entries
                    // needed no change.
                    SaveServiceHelper.update(dynamicObjects);
                }
            }
        } catch (Exception e) {
            LOGGER.error("update error", e);
        }

    }

    /**
     * Returns true when the metadata lookup returns without throwing, and false on any exception.
     */
    private static Boolean metaIsExist(String entityName) {
        try {
            MetadataUtil.getEntityById(entityName);
            return true;
        } catch (Exception e) {
            return false;
        }

    }
}
