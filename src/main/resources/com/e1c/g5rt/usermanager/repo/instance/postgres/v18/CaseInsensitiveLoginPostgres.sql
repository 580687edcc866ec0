ALTER TABLE users DROP CONSTRAINT uq_users_login;
CREATE UNIQUE INDEX uq_users_login ON users (lower(login));
