/*
 * Describes ControlStyle to the JavaBeans introspector. getPropertyDescriptors exposes four
 * properties through explicitly named getters and setters. getIcon maps each icon kind to an image
 * file name. Those file name fields start as null, and while a name is null getIcon returns null
 * for that kind.
 */
package net.gartania.engine.control.unit;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ControlStyleBeanInfo extends SimpleBeanInfo {

    Class beanClass = ControlStyle.class;
    String iconColor16x16Filename;
    String iconColor32x32Filename;
    String iconMono16x16Filename;
    String iconMono32x32Filename;

    public ControlStyleBeanInfo() {
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // Each descriptor names its accessors by string. If one of these methods is renamed in
            // ControlStyle, construction throws IntrospectionException.
            PropertyDescriptor _codeItem = new PropertyDescriptor("codeItem",  beanClass, "getCodeItem", "setCodeItem");
            _codeItem.setDisplayName("CodeItem");
            _codeItem.setShortDescription("CodeItem");
            PropertyDescriptor _controlType = new PropertyDescriptor("controlType",  beanClass, "getControlType", "setControlType");
            _controlType.setDisplayName("controlType");
            _controlType.setShortDescription("controlType");
            PropertyDescriptor _listFieldId = new PropertyDescriptor("listFieldId",  beanClass, "getListFieldId", "setListFieldId");
            _listFieldId.setDisplayName("listFieldId");
            _listFieldId.setShortDescription("listFieldId");
            PropertyDescriptor _style = new PropertyDescriptor("style",  beanClass, "getStyle", "setStyle");
            _style.setDisplayName("Style");
            _style.setShortDescription("Style");
            // Only these four properties are listed, so bean tools do not see the required flag,
            // the verification rule or the derived code-item flags.
            PropertyDescriptor pds[] = {   _codeItem,_controlType, _listFieldId,_style};
            return pds;
        } catch (IntrospectionException ex) {
            // On failure the error is printed and null is returned, which makes the Introspector
            // fall back to reflection-based analysis of the class.
            ex.printStackTrace();
        }
        return null;
    }

    public  Image getIcon(int iconKind) {
        switch (iconKind) {
        case ICON_COLOR_16x16:
            // loadImage resolves the name as a resource relative to this class.
            return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;
        case ICON_COLOR_32x32:
            return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;
        case ICON_MONO_16x16:
            return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename) : null;
        case ICON_MONO_32x32:
            return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename) : null;
        }
        // Unknown icon kinds yield null, meaning no icon.
        return null;
    }
}
