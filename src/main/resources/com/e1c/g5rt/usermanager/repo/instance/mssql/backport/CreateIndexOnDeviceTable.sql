CREATE INDEX ix_devices_user_id ON devices (user_id);
