package net.zalrovia.impexp;

import java.sql.Connection;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * 对象导入导出功能接口
 */
public abstract class A_ImpExpObject {
	public static int IMPORT_SUCCESS = 0;//成功
	public static int IMPORT_FAILURE = 1;//失败
    protected Connection conn = null;
    protected StringBuffer alertMessage = new StringBuffer();
    /**
     * 通过业务主键 得到xml格式字符串
     * @param id String
     * @return String
     */
    public abstract String getExportXmlString(String id);
    /**
     * 从xml节点读取，并生成obj对象
     * @param nodeElement Node
     * @return Object
     */
    public abstract Object getObjectFromXmlNode(Node nodeElement);
    /**
     * 把生成的对象继续导入
     * @param impObject Object
     * @return int IMPORT_SUCCESS或IMPORT_FAILURE
     */
    public abstract int importFromObject(Object impObject);
    /**
     * 设置数据库连接
     * @param conn Connection
     */
    public void setConnection(Connection conn){
        this.conn = conn;
    }
    /**
     * 添加运行时的提示信息
     * @param message String
     */
    protected void addAlertMessage(String message){
        alertMessage.append(message);
    }
    /**
     * 返回运行时的提示信息
     * @return StringBuffer
     */
    public StringBuffer getAlertMessage(){
        return alertMessage;
    }
    /**
     * 不同的导入对象定义不同的暂时缓存类
     * @param values ArrayList
     */
    public void addObjectCache(ArrayList values){
        
    }
}
