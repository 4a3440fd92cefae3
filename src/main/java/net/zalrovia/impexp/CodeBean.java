/*
 * Moves one dictionary, made of a main record and its item rows, between the database and an XML
 * fragment. CodeManager does every database read and write over the inherited connection. Export
 * resolves the main and item table names from an alias, then writes the main record and its items
 * under short letter tags. Import runs in two steps: getObjectFromXmlNode reads the same tags back
 * into a CodeContainer, then importFromObject inserts or updates the main record and brings the
 * item table in line with the parsed items.
 */
package net.zalrovia.impexp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.zalrovia.eo.CodeDefine;
import net.zalrovia.eo.CodeItem;
import net.zalrovia.manager.CodeManager;
import net.sylaria.util.StringTools;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 字典导入导出类
 */
public class CodeBean extends A_ImpExpObject {
    /**
     * Carries parsed data from getObjectFromXmlNode to importFromObject; the table names come from
     * the MTab and ITab tags, so import writes to whichever tables the XML names.
     */
    public class CodeContainer{
        CodeDefine code = null;
        String mainTableName = null;
        String itemTableName = null;
        /**
         * Keyed by item code; importFromObject removes matched entries, so after one import the
         * map no longer holds the full parsed set.
         */
        HashMap itemsMap = new HashMap();
    }
    /**
     * 通过业务主键 得到xml格式字符串
     * @param id String 别名,编号
     * @return String
     */
    public String getExportXmlString(String id){
        StringBuffer xml = new StringBuffer();
        // The id packs alias and number split at the first comma, e.g. "dept,12" gives alias
        // "dept" and number "12"; this runs before the try block, so an id with no comma throws
        // out of this method.
        int pos = id.indexOf(",");
        String alias = id.substring(0, pos);
        String cId = id.substring(pos + 1);
        CodeManager cm = CodeManager.getInstance();
        cm.setConnection(conn);
        String[] tableNames = null;
        try{
            tableNames = cm.getTablesByMainAlias(alias);
            // tableNames[0] is the main table and tableNames[1] the item table; a null result
            // leaves the buffer empty.
            if (tableNames != null) {//字典由主表和明细表两部份组成
                CodeDefine code = cm.getMainCode(tableNames[0], cId);
                // Only a found record with a positive id is written; otherwise nothing is appended
                // and the method returns an empty string.
                if (code != null && code.getId() > 0) {
                    xml.append("<MTab>").append(tableNames[0]).append("</MTab>");
                    xml.append("<ITab>").append(tableNames[1]).append("</ITab>");
                    // Only the name, the XML URL and the item names go through toXmlString; the
                    // other values are appended as they are.
                    xml.append("<A>").append(StringTools.toXmlString(code.getCnName())).append("</A>");
                    xml.append("<B>").append(code.getCodeType()).append("</B>");
                    xml.append("<C>").append(code.getAlias()).append("</C>");
                    xml.append("<D>").append(code.getMainAlias()).append("</D>");
                    xml.append("<E>").append(StringTools.toXmlString(code.
                            getXmlUrl())).append("</E>");
                    xml.append("<F>").append(code.getModiStatus()).append("</F>");
                    // G is written only when a class guid is set, so a reader has to treat it as
                    // optional.
                    if(code.getClassGuid() != null){
                        xml.append("<G>").append(code.getClassGuid()).append("</G>");
                    }
                    CodeItem[] codeItems = cm.getCodeItemByTabAndId(tableNames[
                            1], code.getId());
                    if (codeItems != null) {
                        xml.append("<Items>");
                        for (int i = 0; i < codeItems.length; i++) {
                            xml.append("<Item>");
                            xml.append("<A>").append(codeItems[i].getCode()).
                                    append("</A>");
                            xml.append("<B>").append(StringTools.toXmlString(codeItems[i].getItemName())).
                                    append("</B>");
                            xml.append("<C>").append(codeItems[i].getItemType()).
                                    append("</C>");
                            xml.append("<D>").append(codeItems[i].getPyName()).
                                    append("</D>");
                            xml.append("</Item>");
                        }
                        xml.append("</Items>");
                    }
                }
                // The Code wrapper is added only when content exists, so an empty result means
                // nothing was found.
                if (xml.length() > 0) {
                    xml.insert(0, "<Code>").append("</Code>");
                }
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
        CodeContainer container = null;
        NodeList els = nodeElement.getChildNodes(); //获得节点列表
        // A node with no children yields null rather than an empty container.
        if(els.getLength() > 0){
            container = new CodeContainer();
            try{
                CodeDefine code = new CodeDefine();
                for (int x = 0; x < els.getLength(); x++) {
                    Node itemNode = els.item(x);
                    // Text nodes and empty elements are skipped, and each value is taken from the
                    // element's first child node, so a tag written empty leaves its field at the
                    // default.
                    if (itemNode.getNodeType() == Node.ELEMENT_NODE &&
                        itemNode.getChildNodes().getLength() != 0) {
                        if (itemNode.getNodeName().equals("MTab")) {
                            container.mainTableName = itemNode.getChildNodes().
                                    item(0).getNodeValue();
                        } else if (itemNode.getNodeName().equals("ITab")) {
                            container.itemTableName = itemNode.getChildNodes().
                                    item(0).getNodeValue();
                        } else if (itemNode.getNodeName().equals("A")) {
                            code.setCnName(itemNode.getChildNodes().item(0).
                                           getNodeValue());
                        } else if (itemNode.getNodeName().equals("B")) {
                            // B and F must be integers; a parse failure jumps to the catch below
                            // before container.code is set, so the returned container has a null
                            // code and importFromObject then reports failure.
                            code.setCodeType(Integer.parseInt(itemNode.
                                    getChildNodes().item(0).
                                    getNodeValue()));
                        } else if (itemNode.getNodeName().equals("C")) {
                            code.setAlias(itemNode.getChildNodes().item(0).
                                          getNodeValue());
                        } else if (itemNode.getNodeName().equals("D")) {
                            code.setMainAlias(itemNode.getChildNodes().item(0).
                                              getNodeValue());
                        } else if (itemNode.getNodeName().equals("E")) {
                            code.setXmlUrl(itemNode.getChildNodes().item(0).
                                           getNodeValue());
                        } else if (itemNode.getNodeName().equals("F")) {
                            code.setModiStatus(Integer.parseInt(itemNode.
                                    getChildNodes().item(0).
                                    getNodeValue()));
                        }else if (itemNode.getNodeName().equals("G")) {
                            code.setClassGuid(itemNode.
                                    getChildNodes().item(0).
                                    getNodeValue());
                        } else if (itemNode.getNodeName().equals("Items")) {
                            // Items land in the container's map; the array this helper also
                            // returns is not used here.
                            readCodeItemFromXmlNode(container.itemsMap, itemNode);
                        }
                    }
                }
                container.code = code;
                return container;
            }catch(Exception ex){
                ex.printStackTrace();
            }

        }
        return container;

    }
    /**
     * 从xml节点读取字典项，并按代码放入keys
     * @param keys HashMap
     * @param nodeElement Node
     * @return CodeItem[]
     */
    private CodeItem[] readCodeItemFromXmlNode(HashMap keys, Node nodeElement){
        NodeList els = nodeElement.getChildNodes(); //节点列表
        if(els.getLength() == 0) return null;
        // One slot per child node, including whitespace text nodes between Item elements; each
        // slot still gets a CodeItem that is put into the map.
        CodeItem[] items = new CodeItem[els.getLength()];
        Node aNode;//字段项
        for(int i = 0; i < els.getLength(); i++){
            NodeList fieldItems = els.item(i).getChildNodes();
            items[i] = new CodeItem();
            for(int j = 0; j < fieldItems.getLength(); j++){
                aNode = fieldItems.item(j);
                if(aNode.getNodeType() == Node.ELEMENT_NODE && aNode.getChildNodes().getLength() != 0){
                    if (aNode.getNodeName().equals("A")) {
                        items[i].setCode(aNode.getChildNodes().item(0).getNodeValue());
                    } else if (aNode.getNodeName().equals("B")) {
                        items[i].setItemname(aNode.getChildNodes().item(0).getNodeValue());
                    } else if (aNode.getNodeName().equals("C")) {
                        items[i].setItemType(Integer.parseInt(aNode.getChildNodes().item(0).getNodeValue()));
                    } else if (aNode.getNodeName().equals("D")) {
                        items[i].setPyName(aNode.getChildNodes().item(0).getNodeValue());
                    }
                }
            }
            // Items are keyed by code, so a repeated code keeps only the last item read.
            keys.put(items[i].getCode(), items[i]);
        }
        return items;
    }

    /***
     * 把生成的对象继续导入
     * @param impObject Object
     * @return int
     */
    public int importFromObject(Object impObject) {
        // Anything other than a CodeContainer, including null, fails without touching the
        // database.
        if(impObject != null && impObject instanceof CodeContainer){
            CodeContainer container = (CodeContainer)impObject;
            CodeDefine code = container.code;
            try {
                CodeManager cm = CodeManager.getInstance();
                cm.setConnection(conn);
                // The main record is matched by alias within the main table named in the XML, not
                // by id.
                CodeDefine _code = cm.getMainCodeByAlias(container.mainTableName, code.getAlias());
                if(_code == null){//添加
                   cm.addMainCode(container.mainTableName, code);
                   // After an insert the record is read back by alias to learn its database id,
                   // which the items below need.
                   _code = cm.getMainCodeByAlias(container.mainTableName, code.getAlias());
                   code.setId(_code.getId()); 
                }
                else{//修改
                   // An existing record keeps its database id while the imported fields are
                   // written over it.
                   code.setId(_code.getId()); 
                   cm.modifyMainCode(container.mainTableName, code);
                }
                HashMap keys = container.itemsMap;
                CodeItem[] _codeItems = cm.getCodeItemByTabAndId(
                            container.itemTableName, code.getId());
                ArrayList modField = new ArrayList();
                ArrayList deleteId = new ArrayList();
                // Stored items are compared with imported ones by code: a match goes to the update
                // list and leaves the map, a stored item with no match goes to the delete list,
                // and whatever stays in the map is new. Example: stored 01 and 02, imported 02 and
                // 03 give update 02, delete 01, add 03.
                if(_codeItems != null){
                    for(int j = 0; j < _codeItems.length; j++){
                        if(keys.containsKey(_codeItems[j].getCode())){
                           CodeItem item = (CodeItem)keys.get(_codeItems[j].getCode());
                           // Each item is given the main record's id before it is passed to
                           // CodeManager.
                           item.setId(_code.getId());
                           modField.add(keys.get(item.getCode()));
                           keys.remove(_codeItems[j].getCode());
                        }
                        else{
                           deleteId.add(_codeItems[j]);
                        }
                    }
                }
                if(keys.size() > 0){
                   Iterator its = keys.keySet().iterator();
                   while(its.hasNext()){
                      CodeItem item = (CodeItem)keys.get(its.next());
                      item.setId(_code.getId());
                      cm.addCodeItem(container.itemTableName, item);
                   }
                }
                // Writes run as inserts, then updates, then deletes; an exception stops the
                // remaining steps, and this method does no rollback of those already run.
                if(modField.size() > 0){
                   cm.updateCodeItems(container.itemTableName,
                            modField);
                }
                if(deleteId.size() > 0){//删除
                    cm.deleteCodeItems(container.itemTableName, deleteId);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // Messages append to the inherited buffer, which nothing here clears, so they
                // accumulate across calls on the same instance.
                addAlertMessage("字典导入失败：" + ex);
                return A_ImpExpObject.IMPORT_FAILURE;
            }
            return A_ImpExpObject.IMPORT_SUCCESS;
        }
        else{
            addAlertMessage("字典对象为空或类型错误");
            return A_ImpExpObject.IMPORT_FAILURE;
        }
    }
}
