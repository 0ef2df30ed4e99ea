// Stand-in for the platform's upgrade service interface: by default a step does nothing and succeeds.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return succeeded();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return succeeded();
    }

    private static UpgradeResult succeeded() {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }
}
