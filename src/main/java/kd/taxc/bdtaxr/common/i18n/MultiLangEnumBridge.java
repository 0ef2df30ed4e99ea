/*
 * Pairs a default text with its resource key and project, and asks ResManager for the text each
 * time it is loaded.
 */
package kd.taxc.bdtaxr.common.i18n;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言文本：按资源key加载的文本
 */
public class MultiLangEnumBridge {

    private final String text;
    private final String key;
    private final String project;

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project);
    }

    @Override
    public String toString() {
        // Loads anew on each call, so string concatenation always gives the text as ResManager
        // returns it then.
        return loadKDString();
    }
}
