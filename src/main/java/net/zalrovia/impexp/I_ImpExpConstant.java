/*
 * Defines a numeric code for each exportable kind, and a table that pairs each kind's collection
 * element name with the bean class that handles it.
 */
package net.zalrovia.impexp;

public interface I_ImpExpConstant
{
    public static final int TABLE = 1;
    public static final int TABLE_FIELD = 2;
    public static final int TEMPLATE_CLASS = 3;
    public static final int TEMPLATE = 4;
    public static final int LIST_CLASS = 5;
    public static final int LIST = 6;
    public static final int HTMLUNIT_CLASS = 7;
    public static final int HTMLUNIT = 8;
    public static final int CODE = 9;
    public static final int CODECLASS = 10;
    
    
    /**
     * Rows follow the constants in order, so code n sits at row n-1; for example, HTMLUNIT_CLASS 7
     * is row 6, which pairs HClasses with HtmlUnitClassBean.
     */
    public static final String[][] DEFINITION = {
        {"Tables","net.zalrovia.impexp.TableBean"},
        {"TableFields","net.zalrovia.impexp.TableFieldBean"},
        {"TClasses","net.zalrovia.impexp.TemplateClassBean"},
        {"Templates","net.zalrovia.impexp.TemplateBean"},
        {"LClasses","net.zalrovia.impexp.QueryListClassBean"},
        {"Lists","net.zalrovia.impexp.QueryListBean"},
        {"HClasses","net.zalrovia.impexp.HtmlUnitClassBean"},
        {"HtmlUnits","net.zalrovia.impexp.HtmlUnitBean"},
        {"Codes","net.zalrovia.impexp.CodeBean"},
        {"DClasses","net.zalrovia.impexp.CodeClassImpBean"},
    };
}
