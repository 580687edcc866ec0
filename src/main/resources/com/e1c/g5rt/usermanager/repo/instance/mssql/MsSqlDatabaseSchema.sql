CREATE TABLE users (
    id UNIQUEIDENTIFIER NOT NULL,
    login NVARCHAR(255) COLLATE Latin1_General_CI_AS NOT NULL,
    CONSTRAINT pk_users PRIMARY KEY (id),
    CONSTRAINT uq_users_login UNIQUE (login)
);
CREATE INDEX ix_users_login ON users (login);

CREATE TABLE user_access_tokens (
    user_id UNIQUEIDENTIFIER NOT NULL,
    token VARCHAR(255) NOT NULL,
    CONSTRAINT pk_user_access_tokens PRIMARY KEY (user_id, token),
    CONSTRAINT fk_user_access_tokens_users FOREIGN KEY (user_id) REFERENCES users (id)
);

CREATE TABLE devices (
    id VARCHAR(255) NOT NULL,
    user_id UNIQUEIDENTIFIER NOT NULL,
    CONSTRAINT pk_devices PRIMARY KEY (user_id, id),
    CONSTRAINT fk_devices_users FOREIGN KEY (user_id) REFERENCES users (id)
);
CREATE INDEX ix_devices_user_id ON devices (user_id);
