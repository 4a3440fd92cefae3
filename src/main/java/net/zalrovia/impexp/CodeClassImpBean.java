/*
 * Moves one dictionary class, found by its guid, between the database and a small XML fragment,
 * using CodeManager over the inherited connection for every read and write. Export writes guid,
 * alias, name and display order under tags A to D inside DClass. getObjectFromXmlNode reads the
 * same tags into a CodeClassBean, and importFromObject inserts it or updates the stored class with
 * the same guid.
 */
package net.zalrovia.impexp;

import net.zalrovia.eo.CodeClassBean;
import net.zalrovia.manager.CodeManager;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import net.sylaria.util.StringTools;

/**
 * 帮助分类导入导出类
 */
public class CodeClassImpBean extends A_ImpExpObject {
	   /**
     * 通过业务主键 得到xml格式字符串
     * @param guid String
     * @return String
     */
    public String getExportXmlString(String guid) {
        StringBuffer xml = new StringBuffer();
        CodeManager cm = CodeManager.getInstance();
        cm.setConnection(conn);
        try{
        	CodeClassBean codeClass = cm.getCodeClassByGuid(guid);
        	// An unknown guid appends nothing, so the result is an empty string without the DClass
        	// wrapper.
        	if(codeClass != null){
        		xml.append("<A>").append(StringTools.toXmlString(codeClass.getGuid())).append("</A>");
        		// String.valueOf turns a null alias or name into the text "null", which import
        		// then reads back as that text.
        		xml.append("<B>").append(StringTools.toXmlString(String.valueOf(codeClass.getAlias()))).append("</B>");
        		xml.append("<C>").append(StringTools.toXmlString(String.valueOf(codeClass.getClassName()))).append("</C>");
        		xml.append("<D>").append(codeClass.getDisplayOrder()).append("</D>");
        	}
            if (xml.length() > 0) {
                xml.insert(0, "<DClass>").append("</DClass>");
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return xml.toString();
    }
    
    /**
     * 从xml节点读取，并生成obj对象
     * @param nodeElement Node
     * @return Object
     */
    public Object getObjectFromXmlNode(Node nodeElement){
        NodeList els = nodeElement.getChildNodes(); //获得节点列表
        // A bean is returned even for a node with no children; if D is not an integer, the fields
        // read before it are kept and D keeps its default.
        CodeClassBean codeClass = new CodeClassBean();
        try{
            for (int x = 0; x < els.getLength(); x++) {
                Node itemNode = els.item(x);
                if (itemNode.getNodeType() == Node.ELEMENT_NODE &&
                    itemNode.getChildNodes().getLength() != 0) {
                    if (itemNode.getNodeName().equals("A")) {//编号
                    	codeClass.setGuid(itemNode.getChildNodes().item(0).getNodeValue());
                    } else if (itemNode.getNodeName().equals("B")) {
                    	codeClass.setAlias(itemNode.getChildNodes().item(0).getNodeValue());
                    } else if (itemNode.getNodeName().equals("C")){
                    	codeClass.setClassName(itemNode.getChildNodes().item(0).getNodeValue());
                    }
                    else if (itemNode.getNodeName().equals("D")) {
                    	codeClass.setDisplayOrder(Integer.parseInt(itemNode.
                    			getChildNodes().item(0).
                                getNodeValue()));
                    }
                }
            }
            return codeClass;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return codeClass;
    }

    /***
     * 把生成的对象继续导入
     * @param impObject Object
     * @return int
     */
    public int importFromObject(Object impObject) {
        if(impObject != null && impObject instanceof CodeClassBean){
            CodeClassBean codeClass = (CodeClassBean)impObject;
            try {
                CodeManager cm = CodeManager.getInstance();
                cm.setConnection(conn);
                // Matching is by guid alone, so a guid already stored always leads to an update
                // rather than an add.
                CodeClassBean _codeClass = cm.getCodeClassByGuid(codeClass.getGuid());
                if(_codeClass == null){//添加
                   cm.addCodeClass(codeClass);
                }
                else{//修改
                   cm.updateCodeClass(codeClass); 
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                addAlertMessage("字典分类导入失败：" + ex);
                return A_ImpExpObject.IMPORT_FAILURE;
            }
            return A_ImpExpObject.IMPORT_SUCCESS;
        }
        else{
            // Null or an object of another type fails without any database call.
            addAlertMessage("字典对象为空或类型错误");
            return A_ImpExpObject.IMPORT_FAILURE;
        }
    }
}
