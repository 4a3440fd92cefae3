-- Seed data the code expects. Values marked GUESS are not fixed by the code.

-- 1. Super administrator. UserType -1 = super admin (passes sysLogin's (UserType & 1) check,
--    is hidden from user lists by "usertype<>-1"). State must be 1. OrganizeId 0 = virtual root.
--    Password = net.sylaria.util.StringTools.encoder('000000', 'admin') (the README names the password).
INSERT INTO SystemUser (UserId, LoginId, Password, Name, Sex, OrganizeId, UserType, State,
                        AdminRightBit, AdminRange, Creator, DisplayOrder)
VALUES (1, 'admin', '8325BAEEDC142469B6A74C344D4B3DCC', 'Administrator', 3, 0, -1, 1, 16777215, '', 'system', 0);

-- 2. Admin-console functions; SystemData loads Type=1, BitValue = bits tested by the actions.
--    Names/ids are GUESSES, bit values come from the code (I_SystemItem and the actions).
INSERT INTO SysItemDefine (Id, Name, ResId, BitValue, Type, Icon1, Icon2, Description, DisplayOrder) VALUES
 (1, 'Administrator management',      0,   1, 1, NULL, NULL, 'may create/modify administrators', 1),
 (2, 'User management',               0,   2, 1, NULL, NULL, 'I_SystemItem.F_USER_MANAGE', 2),
 (3, 'Organisation management',       0,   4, 1, NULL, NULL, 'I_SystemItem.F_ORGANIZE_MANAGE', 3),
 (4, 'Role member management',        0,  16, 1, NULL, NULL, 'I_SystemItem.F_ROLE_MEMBER_MANAGE', 4),
 (5, 'Grant resource rights',         0,  64, 1, NULL, NULL, 'I_SystemItem.F_GRANT_RESOURCE_RIGHT', 5),
 (6, 'Grant role-management rights',  0, 128, 1, NULL, NULL, 'I_SystemItem.F_GRANT_ROLE_MANAGER_RIGHT', 6);

-- 3. Top HTML-unit classes: Id = unit type (1..5); HtmlUnitAction refuses to edit them.
INSERT INTO HtmlUnitClassDefine_sys (Id, ParentId, Type, Name, Hierarchy) VALUES
 (1, 0, '1', 'Data list',           '001'),
 (2, 0, '2', 'Pagination',          '002'),
 (3, 0, '3', 'Unfixed edit',        '003'),
 (4, 0, '4', 'Item',                '004'),
 (5, 0, '5', 'Workflow transition', '005');

-- 4. Default right types copied to new resources whose SystemMark is '1' (GUESS: bits 1,2,4;
--    ResRightTypeDefine custom bits start at 8 = IFNULL(max(RightBit),4)*2).
INSERT INTO GeneralRightTypeDefine (Id, RightName, RightBit, RightClass) VALUES
 (1, 'View', 1, 0), (2, 'Edit', 2, 0), (3, 'Manage', 4, 0);

-- 5. Code (dictionary) registry and the common code tables (define-table name is a GUESS;
--    CommonCodeItem_sys is referenced by name in CodeManager/TemplateEngine).
CREATE TABLE IF NOT EXISTS CommonCodeDefine_sys (
  Id INT NOT NULL, CnName VARCHAR(100) NULL, CodeType INT NOT NULL DEFAULT 0,
  Alias VARCHAR(50) NULL, MainAlias VARCHAR(50) NULL, XmlUrl VARCHAR(255) NULL,
  ClassGuid VARCHAR(50) NULL, ModiStatus INT NOT NULL DEFAULT 0, Type INT NOT NULL DEFAULT 0,
  PRIMARY KEY (Id), KEY ix_ccd_alias (MainAlias, Alias)
) ENGINE=InnoDB;
INSERT INTO AssisInputRegister_sys (Alias, TableName, ItemTableName, CnTableName, IsDeptRelative, Url)
VALUES ('common', 'CommonCodeDefine_sys', 'CommonCodeItem_sys', 'Common codes', 0, NULL);

-- 6. Optional: id ranges for definition tables (SequenceManager). Without active rows the code
--    falls back to max(id)+1. Example for a second definition database using ids from 100000:
-- INSERT INTO Form_Sequence (TableName, NextId, IsActive) VALUES
--  ('table',100000,1),('field',100000,1),('tclass',100000,1),('template',100000,1),('lclass',100000,1),
--  ('list',100000,1),('htmlunit',100000,1),('hclass',100000,1),('assis',100000,1);

-- 7. Serial-number generators referenced by templates must exist beforehand, e.g.
-- INSERT INTO Sequence_sys (Id, SerialNumber, Description) VALUES (1, NULL, NULL);
