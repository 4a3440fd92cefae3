/*
 * Read-only view of a field as a name, an int type code and a string value.
 */
package net.gartania.engine.common;

public interface I_Field {

         /**
          * 获取字段名称
          */
         public String getFieldName();

         /*
          * 获取字段类型
          */
         public int getFieldType();

         public String getFieldValue();

}
