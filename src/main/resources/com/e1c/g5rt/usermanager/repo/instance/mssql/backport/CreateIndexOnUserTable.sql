CREATE INDEX ix_users_login ON users (login);
