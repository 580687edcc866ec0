-- The foreign key holds on to the index of the old primary key: it goes first and comes back last.
ALTER TABLE user_access_tokens DROP CONSTRAINT fk_user_access_tokens_users;
ALTER TABLE user_access_tokens DROP CONSTRAINT pk_user_access_tokens;
ALTER TABLE user_access_tokens ADD CONSTRAINT pk_user_access_tokens PRIMARY KEY (user_id, token);
ALTER TABLE user_access_tokens ADD CONSTRAINT fk_user_access_tokens_users FOREIGN KEY (user_id) REFERENCES users (id);
