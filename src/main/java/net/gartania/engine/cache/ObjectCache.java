/*
 * Keeps one process-wide store of engine definitions (components from syscomponent.xml, user-table
 * aliases, code tables, include URLs, templates, list and table objects, page units, field checks
 * and integer sequences), loaded from the database or XML and then served from memory. The single
 * instance is built eagerly, and its constructor runs init, which loads components, user tables
 * and include URLs; the rest is filled lazily, mostly by double-checked locking on the map
 * concerned. In debug mode templates, list objects, table objects, page units and sequences are
 * rebuilt per call and not stored. The remove methods drop entries so the next lookup reloads
 * them.
 */
package net.gartania.engine.cache;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.gartania.engine.ComponentData;
import net.gartania.engine.ListObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.eo.FieldVerify;
import net.gartania.engine.manager.IntegerSequence;
import net.gartania.engine.node.I_HtmlUnit;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ObjectCache{
     /**
      * Created when the class is initialised, so the first use of getInstance or of a static
      * remove method already runs the database and XML loading in init.
      */
     private static ObjectCache cache = new ObjectCache();
     private Hashtable templateCache = new java.util.Hashtable();
     private Hashtable dataObjectCache = new java.util.Hashtable();
     private Hashtable queryListCache = new java.util.Hashtable();

     private Hashtable components = new java.util.Hashtable();

     /**
      * Maps an include-resource id string to its trimmed URL; it is null until initCommonResDefine
      * runs and null again after removeResourceUrl.
      */
     private Hashtable resRelation = null;
     //用户自定义表(usertabledefine_sys)
     private Hashtable userTables = new java.util.Hashtable();
     //代码表(AssisInputRegister_sys)
     private String[][] codeTables = null;
     //列表定义
     private Hashtable queryListObject = new java.util.Hashtable();
     //页面元素(控件,模板)
     private Hashtable htmlUnit = new java.util.Hashtable();
     /**
      * Field-check definitions keyed by Integer id, all loaded at once by cacheFieldVerify.
      */
     private HashMap fieldVerify = new HashMap();
     /**
      * Integer sequences keyed by lower-cased table name.
      */
     private Hashtable IntSequence = new java.util.Hashtable();
     /**
      * Holds the instance lock while clearing and reloading, so it waits for and blocks the
      * synchronized methods such as cacheUserTable and the remove methods. Lookups that lock only
      * their own map can still run and may see an empty map mid-refresh. fieldVerify and
      * IntSequence are left as they are.
      */
     public void refresh()
     {
         synchronized(this){
             templateCache.clear();
             dataObjectCache.clear();
             queryListCache.clear();
             components.clear();
             resRelation = null;
             userTables.clear();
             codeTables = null;
             queryListObject.clear();
             htmlUnit.clear();
             init();
         }
     }
     /**
      * Loads components from XML, then user-table aliases, then all include URLs; each step
      * catches its own errors, so one failing source does not stop the others.
      */
     private void init()
     {
         System.out.println("Start reading all object's definition......");
         initComponent();
         cacheUserTable();

         initCommonResDefine();
     }
     private ObjectCache(){
         init();
    }
    /**
     * Reads only the loaded map (loading it if empty) and, unlike getTableByAlias, does not query
     * a single missing alias, so an alias absent from the map yields null here.
     */
    public String getTableNameByAlias(String alias){
        if(userTables.size() == 0)
          cacheUserTable();
         String[] temp=(String[] )userTables.get(alias);
        if(temp!=null){
            return temp[0];
        }
        else return null;
    }
    //释放用户表
    public synchronized static void removeUserTable() {
      // Static and class-locked; it swaps in a new empty map, so the next alias lookup sees size 0
      // and reloads the whole table.
      cache.userTables = new java.util.Hashtable();
    }
    /**
     * 根据资源id,获取页面对象
     * @param id int 资源ID号
     * @return I_HtmlUnit 主要包括模板,控件
     */
    public  I_HtmlUnit getHtmlUnit(int id){
            I_HtmlUnit hu=null;
            ResourceBuilder rb=null;
            //从缓存内获取
            hu=(I_HtmlUnit)htmlUnit.get(new Integer(id));
            if(hu==null){
                // The first read takes no lock; only on a miss does the thread lock htmlUnit and
                // check again, so concurrent misses for one id build it once.
                synchronized(htmlUnit){
                     //双重检查
                     hu=(I_HtmlUnit)htmlUnit.get(new Integer(id));
                     if(hu==null){
                       //获取资源
                         rb=new ResourceBuilder();
                         hu=rb.createHtmlUnit(id);
                     }
                    // Null results are never stored, so an id with no resource is rebuilt on every
                    // call; in debug mode nothing is stored.
                    if(hu!=null && !Configuration.getInstance().isDebug()){
                        htmlUnit.put(new Integer(id),hu);
                    }
                }
            }
            return hu;
    }

    /**
     * 通过别名，获取用户自定义表名
     * @return alias -- > {DbTableName,BusinessName}
     */
    public String[]getTableByAlias(String alias){
        if(userTables.size() == 0)
        {
          cacheUserTable();
        }
        String[] temp=(String[] )userTables.get(alias);
        // On a miss, one row is queried for this alias and cached by getUserTable; an alias that
        // does not exist hits the database on every call and returns null.
        if(temp==null)
          temp=getUserTable(alias);
        return temp;
    }

    private void cacheFieldVerify(){
        synchronized(fieldVerify){
            // The size check sits inside the lock, so concurrent first callers load the list only
            // once; getFieldVerify's unlocked size check only decides whether to come here.
            if(fieldVerify.size()==0){
                ResourceBuilder rb = new ResourceBuilder();
                ArrayList list=rb.createFieldVerify();
                if(list!=null){
                    for(int i=0;i<list.size();i++){
                        FieldVerify fv=(FieldVerify)list.get(i);
                        // A later entry with the same id replaces the earlier one.
                        fieldVerify.put(new Integer(fv.getId()),fv);
                    }
                }
            }
        }
    }
    public FieldVerify getFieldVerify(int id){
        if(fieldVerify.size()==0) cacheFieldVerify();
        return (FieldVerify)fieldVerify.get(new Integer(id));
    }
    /**
     * Replaces the map rather than clearing it; the next getFieldVerify sees size 0 and refills
     * the new map.
     */
    public  static synchronized void removeFieldVerify(){
        if(cache.fieldVerify.size()>0){
            cache.fieldVerify=new HashMap();
        }
    }
     /**
      * Locks the instance and loads only when the map is empty, so calls after a successful load
      * do nothing; if the query fails the map stays empty and the next lookup tries again.
      */
     private synchronized void cacheUserTable(){

        if(userTables.size() == 0){
             Connection conn=null;
             String sql="select alias, DbTableName, BusinessName from usertabledefine_sys where Id>0";
             Statement stmt = null;
             ResultSet rs = null;
             try{
                conn=ConnectionManager.getInstance().getConnection();
                stmt = conn.createStatement();
                rs=stmt.executeQuery(sql);
                while(rs.next()){
                    // Rows with an empty alias are skipped. The alias key and DbTableName are
                    // trimmed, while BusinessName is kept as read, giving alias -> {DbTableName,
                    // BusinessName}.
                    if(!StringTools.isEmptyString(rs.getString("alias")))
                    userTables.put(rs.getString("alias").trim(),
                        new String[]{rs.getString("dbTableName").trim(),rs.getString("BusinessName")});
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
            finally{
                ConnectionManager.close(conn);
            }
        }
     }
     /**
      * Looks up one alias with a bound parameter; only the first matching row is used, and a found
      * row is added to userTables. Returns null when nothing matches or the query fails.
      */
     private String[] getUserTable(String alias){
            Connection conn = null;
            String sql = new StringBuffer("select alias,DbTableName,BusinessName from usertabledefine_sys ").
                append(" where Id>0").
                append(" and Alias=?").
                toString();

            PreparedStatement stmt = null;
            ResultSet rs = null;
            String[] temp =null;
            try {
                conn = ConnectionManager.getInstance().getConnection();
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, alias);
                rs = stmt.executeQuery();
                if(rs.next()){
                   if(!StringTools.isEmptyString(rs.getString("alias"))){
                        temp=new String[]{rs.getString("dbTableName").trim(), rs.getString("BusinessName")};
                       synchronized(userTables){
                           userTables.put(rs.getString("alias").trim(), temp);
                       }
                   }
                }

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                ConnectionManager.close(rs);
                ConnectionManager.close(stmt);
                ConnectionManager.close(conn);
            }
            return temp;
     }
     /**
      * Rows are collected in a Vector first because their count is unknown, then copied into an n
      * x 3 array of {alias, tableName, itemTableName}. With no rows or a failed query, codeTables
      * stays null, so each later code-table lookup queries again.
      */
     private synchronized void initCodeTable(){
            Connection conn=null;
            String sql="select alias, tableName, itemTableName " +
            		"  from AssisInputRegister_sys";
            Statement stmt = null;
            ResultSet rs = null;
            Vector vec=new Vector();
            try{
               conn=ConnectionManager.getInstance().getConnection();
               stmt = conn.createStatement();
               rs=stmt.executeQuery(sql);
               while(rs.next()){
                   if(!StringTools.isEmptyString(rs.getString("alias"))){
                       String[] temp=new String[3];
                       temp[0]=rs.getString("alias");
                       temp[1]=rs.getString("tableName");
                       temp[2]=rs.getString("itemTableName");
                       vec.add(temp);
                   }
               }
           }
           catch(Exception   ex){
               ex.printStackTrace();
           }
           finally{
               ConnectionManager.close(rs);
               ConnectionManager.close(stmt);
               ConnectionManager.close(conn);
           }

           if(vec.size()>0){
               codeTables=new String[vec.size()][3];
               for(int i=0;i<vec.size();i++){
                   String[] temp=(String[])vec.get(i);
                   codeTables[i][0]=temp[0];
                   codeTables[i][1]=temp[1];
                   codeTables[i][2]=temp[2];
               }
           }
     }

   /**
    * Scans linearly and returns the tableName of the first row whose alias equals the argument, or
    * null.
    */
   public String getCodeMainTable(String alias){
        String tableName=null;
        if(codeTables==null) initCodeTable();
        if(codeTables==null) return null;
        for(int i=0;i<codeTables.length;i++){
            if(codeTables[i][0].equals(alias)){
                tableName=codeTables[i][1];
                break;
            }
        }
        return tableName;
    }
   /**
    * Same scan as getCodeMainTable, but it returns itemTableName.
    */
   public String getCodeItemTable(String alias){
       String tableName=null;
       if(codeTables==null) initCodeTable();
       if(codeTables==null) return null;
       for(int i=0;i<codeTables.length;i++){
           if(codeTables[i][0]!=null && codeTables[i][0].equals(alias)){
               tableName=codeTables[i][2];
               break;
           }
       }
       return tableName;
   }
     /**
      * Double-checked on the map size: the unlocked check skips the lock once components exist,
      * and the locked check stops a second thread from reading the file again.
      */
     private void initComponent(){
         if(components.size()>0) return;
         synchronized(components){
             if(components.size()>0) return;
             try{
                 readConfiguration(Configuration.getConfigurationFile(this,"syscomponent.xml"));
             }
             catch(Exception ex){
                 System.out.println("Error：未能找到配置文件syscomponent.xml");
                 ex.printStackTrace();
             }
         }
      }
      /**
      * 读取构架配置文件
      * @param stream 配置输入流
      */
      private void readConfiguration(InputStream stream) {
         try {
             InputSource xmlInp = new InputSource(stream);
             DocumentBuilderFactory docBuilderFactory =
                             DocumentBuilderFactory.newInstance();
             // Both SAX features are turned off, so the parser does not load external general or
             // parameter entities named in the file.
             docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
             docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
             DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
             Document doc = parser.parse(xmlInp);
             Element root = doc.getDocumentElement();
             root.normalize();
             NodeList allNodes = root.getChildNodes();
             Node tempNode = null;
             String id=null,name=null,classStr=null,type=null,cacheTime=null;
             // Only direct children of the root are examined; text, comments and elements not
             // named Component are skipped.
             for (int x = 0; x < allNodes.getLength(); x++) {
                 tempNode = allNodes.item(x);
                 if (tempNode.getNodeType() !=
                        Node.ELEMENT_NODE)
                    continue;
                 if (tempNode.getNodeName().equals("Component")){
                    name=((Element)tempNode).getAttribute("name");
                    id=((Element)tempNode).getAttribute("id");
                    classStr=((Element)tempNode).getAttribute("class");
                    type=((Element)tempNode).getAttribute("type");
                    cacheTime=((Element)tempNode).getAttribute("cacheTime");
                    // DOM getAttribute returns an empty string for a missing attribute, so
                    // Component elements without an id are dropped. Example: id="7" cacheTime="60"
                    // stores a ComponentData under "7" with cache time 60. A non-integer cacheTime
                    // leaves the cache time unset, and a repeated id overwrites the earlier entry.
                    if(id==null || id.equals("")) continue;
                    ComponentData cd=new ComponentData(name,id,null,null);
                    cd.setClassName(classStr);
                    cd.setType(type);
                    if(StringTools.isInteger(cacheTime))
                        cd.setCacheTime(Integer.parseInt(cacheTime,10));
                    components.put(id,cd);
                 }
             }
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
      /**
       * Instance-locked, so concurrent misses for one id run the query once: a later thread finds
       * the entry already present and returns. The key stored is String.valueOf(Inc_Id). Rows with
       * an empty Url are not stored, so such ids stay missing and are queried again on each
       * lookup.
       */
      private synchronized void getCommonResDefineById(String id)
      {
            Connection conn=null;
            String sql="select Inc_Id,Url from IncludeUrlDefine_sys where Inc_Id=?";
            PreparedStatement stmt = null;
            ResultSet rs = null;
            if(resRelation==null)  resRelation=new Hashtable();
            //线程同步
            if(resRelation.get(id)!=null) return;
            try{
                conn=ConnectionManager.getInstance().getConnection();
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, id);
                rs=stmt.executeQuery();
                if(rs.next()){
                    if(!StringTools.isEmptyString(rs.getString("Url"))){
                        resRelation.put(new StringBuffer(String.valueOf(rs.getInt("Inc_Id"))).toString(),
                                            rs.getString("Url").trim());
                    }
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
            finally
            {
                   ConnectionManager.close(rs);
                   ConnectionManager.close(stmt);
                   ConnectionManager.close(conn);
             }
       }
       /**
        * Replaces resRelation with a fresh map before loading, so entries fetched one by one
        * earlier are dropped; each row with a non-empty Url is stored under its Inc_Id as text,
        * with the URL trimmed.
        */
       public void initCommonResDefine()
       {
            Connection conn=null;
            String sql="select Inc_Id,Url from IncludeUrlDefine_sys ";
            Statement stmt = null;
            ResultSet rs = null;
            resRelation=new Hashtable();
            try{
                conn=ConnectionManager.getInstance().getConnection();
                stmt = conn.createStatement();
                rs=stmt.executeQuery(sql);
                while(rs.next()){
                    if(!StringTools.isEmptyString(rs.getString("Url"))){
                        resRelation.put(new StringBuffer(String.valueOf(rs.getInt("Inc_Id"))).toString(),
                                            rs.getString("Url").trim());
                    }
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
            finally
            {
                   ConnectionManager.close(rs);
                   ConnectionManager.close(stmt);
                   ConnectionManager.close(conn);
             }
       }
       /**
        * After this, getResourceUrl finds no map and loads ids one at a time through
        * getCommonResDefineById, which recreates the map.
        */
       public  synchronized void removeResourceUrl(){
            resRelation=null;
       }
      /**
      * 根据资源id获取资源地址
      * @param id 资源ID号
      */
        public String getResourceUrl(String id){
            // The null check covers the state after removeResourceUrl; getCommonResDefineById
            // always leaves resRelation non-null, so the second read finds a map.
            String url=resRelation==null ? null : (String)resRelation.get(id);
            if(url==null){
                getCommonResDefineById(id);
                if(resRelation.get(id)!=null) url=(String)resRelation.get(id);
            }
            return url;
        }
      /**
      * 根据控件id,从控件缓存中获取控件对象
      * @return ComponentData 控件对象
      */
        public ComponentData  getComponentData(String id)
    {
        // initComponent returns at once when the map already has entries, so even in debug mode
        // components are loaded only when the map is empty.
        if(Configuration.getInstance().isDebug() || components== null)
            initComponent();
        return (ComponentData)components.get(id);
    }

    public static ObjectCache getInstance(){
        return cache;
    }

    private void putTemplate(Object key,Template tp){
        templateCache.put(key,tp);
    }

    public  Template getTemplate(Object key){
        Template template = null;
        // The key must be an Integer; -1 stands for no template and returns null without touching
        // the cache.
        int temp_Id = ( (Integer) key).intValue();
        if (temp_Id == -1) {
            return null;
        }
        template = (Template) templateCache.get(key);
        if (template == null) {
            // Double-checked under the templateCache lock. A template is stored only when it is
            // non-null and debug mode is off, so a missing template, or any template in debug
            // mode, is rebuilt through a fresh connection on each call. Errors are printed, and
            // null is returned.
            synchronized (templateCache) {
                Connection conn = null;
                ResourceBuilder rb = new ResourceBuilder();
                if ( (template = (Template) templateCache.get(key)) == null) {
                    try{
                        conn=ConnectionManager.getInstance().getConnection();
                        template = rb.createTemplate(conn,temp_Id,true);
                        if(template != null && !Configuration.getInstance().isDebug())
                          putTemplate(new Integer(temp_Id),template);
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                    finally {
                       ConnectionManager.close(conn);
                    }
                }
            }
        }
        return template;
    }
    /**
     * Dropping the key makes the next getTemplate rebuild that template from the database.
     */
    public void removeTemplate(Object key){
        templateCache.remove(key);
    }
    public void putListObject(Object key,ListObject list){
        queryListCache.put(key,list);
    }
    public  ListObject getListObject(Object key){
        return (ListObject) queryListCache.get(key);
    }
    /**
     * Follows the same double-checked pattern as getTemplate, cached in queryListCache under
     * Integer(temp_Id); the connection is closed in finally even when building fails.
     */
    public ListObject getListObject(int temp_Id)
    {
        ListObject listObject = null;
        if (temp_Id == -1) {
            return null;
        }
        listObject = getListObject(new Integer(temp_Id));
        if (listObject == null) {
            synchronized (queryListCache) {
                ResourceBuilder rb=null;
                Connection conn1 = null;
                if ( (listObject = getListObject(new Integer(temp_Id))) == null) {
                     try{
                         conn1 = ConnectionManager.getInstance().getConnection();
                         rb = new ResourceBuilder();
                         listObject = rb.createListObject(conn1,temp_Id,true);
                         if(!Configuration.getInstance().isDebug())
                            putListObject(new Integer(temp_Id),listObject);
                     }
                     catch(Exception ex){
                         ex.printStackTrace();
                     }
                     finally {
                        ConnectionManager.close(conn1);
                     }
                }
            }
        }
        return listObject;
    }
    
    /**
     * Uses a separate cache, queryListObject, built by createListObject1, so its ids do not
     * collide with getListObject's entries; removeListObject1 invalidates it.
     */
    public ListObject getListObject1(int listId){
        ListObject listObject = null;
        if (listId == -1) {
            return null;
        }
        listObject = (ListObject)queryListObject.get(new Integer(listId));
        if (listObject == null) {
            synchronized (queryListObject) {
                ResourceBuilder rb=null;
                Connection conn1 = null;
                if ( (listObject = (ListObject)queryListObject.get(new Integer(listId))) == null) {
                     try{
                         conn1 = ConnectionManager.getInstance().getConnection();
                         rb = new ResourceBuilder();
                         listObject = rb.createListObject1(conn1,listId,true);
                         if(!Configuration.getInstance().isDebug())
                            queryListObject.put(new Integer(listId),listObject);
                     }
                     catch(Exception ex){
                         ex.printStackTrace();
                     }
                     finally {
                        ConnectionManager.close(conn1);
                     }
                }
            }
        }
        return listObject;    
    }
    
    
    /**
     * type selects the builder: 2 for full table objects, 4 for submit, 3 for query; any other
     * type builds nothing. The cache key is temp_Id alone, so whichever type first loads an id
     * decides what later calls receive for it.
     */
    public TableObject[] getTableObject(int temp_Id, int type) {
        Object _itemTables = null;
        TableObject[] tables = null;
        if (temp_Id == -1) {
            return null;
        }
        _itemTables = getDataObject(new Integer(temp_Id));
        if (_itemTables == null) {
            synchronized (dataObjectCache) {
                ResourceBuilder rb=null;
                Connection conn = null;
                if ( (_itemTables = getDataObject(new Integer(temp_Id))) == null) {
                    try {
                        rb = new ResourceBuilder();
                        conn = ConnectionManager.getInstance().getConnection();
                        //分别创建更新查询录入表结构和命令对象
                        if (type == 2) {
                            _itemTables = rb.createTableObject(conn, temp_Id,true);
                        }
                        else if (type == 4) {
                            _itemTables = rb.createSubmitTableObject(conn, temp_Id);
                        }
                        else if (type == 3) {
                            _itemTables = rb.createQueryTableObject(conn, temp_Id);
                        }
                        // A null result is stored as the string "none" because Hashtable rejects
                        // null values; the marker keeps an empty id from being rebuilt on each
                        // call.
                        if(!Configuration.getInstance().isDebug())
                            putDataObject(new
                                          Integer(temp_Id),
                                          _itemTables == null ? "none" : _itemTables
                                             );
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    finally {
                        ConnectionManager.close(conn);
                    }
                }
            }
        }
        // Both the "none" marker and a null result return null to the caller.
        if (_itemTables == null || _itemTables.equals("none")) {
            return tables;
        }
        TableObject[] itemTables = (TableObject[]) _itemTables;
        // Callers get a new array of clone() copies, never the cached array itself, so replacing
        // elements of the returned array leaves the cache untouched; how deep each copy goes
        // depends on TableObject.clone.
        tables = new TableObject[itemTables.length];
        for (int m = 0; m < itemTables.length; m++) {
            tables[m] = (TableObject) itemTables[m].clone();
        }
        return tables;
    }
    
    public IntegerSequence getIntegerSequence(String tableName,String fieldName){
        IntegerSequence ints=null;
        // Keyed by the lower-cased table name, so Orders and ORDERS share one sequence; fieldName
        // matters only when the sequence is first created. In debug mode a new sequence is
        // returned on each call.
        ints=(IntegerSequence)IntSequence.get(tableName.toLowerCase());
        if(ints==null){
            ints=new IntegerSequence(tableName,fieldName);
            if(!Configuration.getInstance().isDebug())
                IntSequence.put(tableName.toLowerCase(),ints);
        }
        return ints;
    }   
    
    /**
     * The remove methods lock the instance, while the getters lock the individual maps; each
     * Hashtable call is itself synchronized.
     */
    public synchronized void removeListObject(Object key){
        queryListCache.remove(key);
    }
    
    public synchronized void removeListObject1(Object key){
        queryListObject.remove(key);
    }    
    
    public synchronized void removeHtmlUnit(Object key){
        htmlUnit.remove(key);
    }

    /**
     * Public access to dataObjectCache; getTableObject casts values read from here to
     * TableObject[] unless they are the "none" marker.
     */
    public void putDataObject(Object key,Object tables){
        dataObjectCache.put(key,tables);
    }
    public Object getDataObject(Object key){
        return dataObjectCache.get(key);
    }
    public synchronized void removeDataObject(Object key){
        dataObjectCache.remove(key);
    }
  }
