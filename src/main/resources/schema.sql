CREATE OR REPLACE VIEW role_permissions AS
SELECT p.*, l.role_id FROM permissions p JOIN role_permission_links l ON l.permission_id = p.id;
