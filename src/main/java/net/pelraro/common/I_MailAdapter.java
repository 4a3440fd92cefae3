package net.pelraro.common;

/**
 * 描述: 地址簿数据存储适配器.
 * 功能: 地址簿交互接口提供基础设施
 */
public interface I_MailAdapter {

    /**
     * 通过姓名串查询符合该名称的地址串
     * @param names 名称串
     * @return String[]
     */
    public String[] getMailAddress(String names);

}
