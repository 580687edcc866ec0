CREATE TABLE users (
    id UUID NOT NULL,
    login VARCHAR(255) NOT NULL,
    CONSTRAINT pk_users PRIMARY KEY (id)
);
CREATE UNIQUE INDEX uq_users_login ON users (lower(login));
CREATE INDEX ix_users_login ON users (login);

CREATE TABLE user_access_tokens (
    user_id UUID NOT NULL,
    token VARCHAR(255) NOT NULL,
    CONSTRAINT pk_user_access_tokens PRIMARY KEY (user_id, token),
    CONSTRAINT fk_user_access_tokens_users FOREIGN KEY (user_id) REFERENCES users (id)
);

CREATE TABLE devices (
    id VARCHAR(255) NOT NULL,
    user_id UUID NOT NULL,
    CONSTRAINT pk_devices PRIMARY KEY (user_id, id),
    CONSTRAINT fk_devices_users FOREIGN KEY (user_id) REFERENCES users (id)
);
CREATE INDEX ix_devices_user_id ON devices (user_id);
