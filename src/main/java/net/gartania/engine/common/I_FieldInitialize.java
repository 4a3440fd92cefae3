/*
 * Computes a field's initial string value from a TemplateContext.
 */
package net.gartania.engine.common;

public interface I_FieldInitialize {
         public String getInitValue(TemplateContext context);
}
