CREATE TABLE users (id UUID NOT NULL, login VARCHAR_IGNORECASE(255) NOT NULL,
    CONSTRAINT pk_users PRIMARY KEY (id), CONSTRAINT uq_users_login UNIQUE (login));
CREATE TABLE user_access_tokens (user_id UUID NOT NULL, token VARCHAR(255) NOT NULL,
    CONSTRAINT pk_user_access_tokens PRIMARY KEY (user_id),
    CONSTRAINT fk_user_access_tokens_users FOREIGN KEY (user_id) REFERENCES users (id));
CREATE TABLE devices (id VARCHAR(255) NOT NULL, user_id UUID NOT NULL,
    CONSTRAINT pk_devices PRIMARY KEY (id),
    CONSTRAINT fk_devices_users FOREIGN KEY (user_id) REFERENCES users (id));
CREATE TABLE db_version (version INT NOT NULL, compatible_version INT NOT NULL);
CREATE TABLE db_backport (update_id VARCHAR(255) NOT NULL PRIMARY KEY);
INSERT INTO db_version VALUES (17, 0);
INSERT INTO users VALUES ('00000000-0000-0000-0000-000000000001', 'Alice');
INSERT INTO user_access_tokens VALUES ('00000000-0000-0000-0000-000000000001', 'token-1');
INSERT INTO devices VALUES ('device-1', '00000000-0000-0000-0000-000000000001');
