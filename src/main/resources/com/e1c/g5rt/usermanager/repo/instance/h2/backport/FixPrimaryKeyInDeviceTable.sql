ALTER TABLE devices DROP CONSTRAINT pk_devices;
ALTER TABLE devices ADD CONSTRAINT pk_devices PRIMARY KEY (user_id, id);
