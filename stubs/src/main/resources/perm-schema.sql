-- Stand-in for the platform's role permissions: the table that PermissionServiceHelper's stand-in works on.
create table if not exists t_perm_roleperm (froleid varchar, fentity varchar, fpermitem varchar);
