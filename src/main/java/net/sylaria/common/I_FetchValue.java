package net.sylaria.common;

/**
 * <p>Title: 模板引擎</p>
 */
public interface I_FetchValue {

    /**
     * 通过变量名称取得实际值
     * @param name
     * @return
     */
    public String getVariableValue(String name);
}
