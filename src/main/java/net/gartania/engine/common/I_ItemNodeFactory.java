package net.gartania.engine.common;

import java.sql.Connection;

import net.sylaria.common.I_ValuesObject;

/**
 * <p>Title: 获取节点数据接口</p>
 * <p>Description: 实现此接口就可以实现定制化节点</p>
 */

public interface I_ItemNodeFactory {
         final static int DYNAMIC_METHOD = 0;
         final static int STATIC__METHOD = 1;
         static final String SERVICE_ITEMS = "SERVICE_ITEMS";	

         /**
          *
          * @param rootName String 必传参数
          * @param intfValue intfValue 接口参数值
          * @param nodeCategory int 数据类型, 例如:ITEMNODE.COMPONENTNODE
          * @return ITEMNODE
          */
         ItemNode getTopNode(String rootName, I_ValuesObject intfValue, int nodeCategory, int nodeType) throws Exception;


         void setAccessRight(int accessRight);

         void addFilter(String cnName);

         /**
          * 展开子枝的方法，返回ItemNode
          * @param id String 父节点ID值
          * @param nodeCategory int 数据类型, 例如:ITEMNODE.COMPONENTNODE
          * @param nodeType int 展开类型,DYNAMIC_METHOD 、STATIC__METHOD
          * @return ITEMNODE
          * @throws Exception
          */
         public ItemNode getPathNode(String id, int nodeCategory, int nodeType) throws Exception;

         public void setConnection(Connection conn);


         /**
          * 按ID获取节点
          * @param id String
          * @return ITEMNODE
          */
         public ItemNode getNodeById(String id);

         /**
          * 按Tag获取节点
          * @param tag Object
          * @return ITEMNODE
          */
         public ItemNode getNodeByTag(Object tag);

}
