/*
 * Holds a role's id, name and system mark, each set once by the constructor and read back through
 * the getters, with no validation of any value.
 */
package net.sylaria.common;

public class Role extends A_Role
{
	
	private String roleName;
	private String roleId;
	private String systemMark;
	
	public Role(String roleId, String roleName, String systemMark)
	{
		this.roleId = roleId;
		this.roleName = roleName;
		this.systemMark = systemMark;
	}

    public String getRoleName()
    {
        return roleName;
    }

    public String getRoleId()
    {
        return roleId;
    }

    public String getSystemMark()
    {
        return systemMark;
    }
}
