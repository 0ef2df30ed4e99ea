/*
 * Grants the query permission item on the sharing plan form to holders of its save, new, delete or
 * edit item. Each mapping row names the source form and existing item, then the form and item to
 * append. The whole list goes to the platform's append-permission upgrade in one call. A failed
 * result carries the helper's process text, while an exception is logged and rethrown.
 */
package kd.taxc.tcsd.service.impl.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 为分摊方案的保存、新增、删除、修改权限追加查询权限项
 */
public class TcsdAppendPermItemUpgradeService extends PermUpgradeService implements IUpgradeService{


    private static Log logger = LogFactory.getLog(TcsdAppendPermItemUpgradeService.class);
    private static String PERMITEM_SAVE = "0=KX5+QVF5+R";
    private static String PERMITEM_NEW = "47156aff000000ac";
    private static String PERMITEM_DELETE = "4715e1f1000000ac";
    private static String PERMITEM_EDIT = "4715a0df000000ac";
    private static String PERMITEM_VIEW = "47150e89000000ac";

    // 已有权限项与需追加权限项的对应关系

    private List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
            new Object[][]{{"tcsd_edit_sharingplan", PERMITEM_SAVE, "tcsd_edit_sharingplan", PERMITEM_VIEW, null},
                    {"tcsd_edit_sharingplan", PERMITEM_NEW, "tcsd_edit_sharingplan", PERMITEM_VIEW, null},
                    {"tcsd_edit_sharingplan", PERMITEM_DELETE, "tcsd_edit_sharingplan", PERMITEM_VIEW, null},
                    {"tcsd_edit_sharingplan", PERMITEM_EDIT, "tcsd_edit_sharingplan", PERMITEM_VIEW, null}
            });

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The el value is set to warning on every path, before the outcome is known.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("追加“业务角色”的“查询”权限项-升级程序升级开始。",
                    "TcsdAppendPermItemUpgradeService_0", "taxc-tcsd-mservice", new Object[0]));
            StringBuilder processInfo = new StringBuilder();
            // processInfo collects the helper's progress text, which becomes the error info only
            // when the returned result is not ok.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, processInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(processInfo.toString());
            }
            result.setLog(ResManager.loadKDString("追加“业务角色”的“查询”权限项-升级程序升级执行完毕。",
                    "TcsdAppendPermItemUpgradeService_1", "taxc-tcsd-mservice", new Object[0]));
        }catch (Exception e){
            result.setErrorInfo( e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("追加“业务角色”的“查询”权限项-升级程序升级执行异常。",
                    "TcsdAppendPermItemUpgradeService_2", "taxc-tcsd-mservice", new Object[0]);
            logger.error(errorInfo, e);
            // The exception is rethrown with the inherited stack-trace text appended, so the
            // result prepared above is never returned on this path.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
        return result;
    }
}
