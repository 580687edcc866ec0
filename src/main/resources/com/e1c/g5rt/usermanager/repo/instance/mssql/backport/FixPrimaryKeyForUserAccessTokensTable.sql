ALTER TABLE user_access_tokens DROP CONSTRAINT pk_user_access_tokens;
ALTER TABLE user_access_tokens ADD CONSTRAINT pk_user_access_tokens PRIMARY KEY (user_id, token);
