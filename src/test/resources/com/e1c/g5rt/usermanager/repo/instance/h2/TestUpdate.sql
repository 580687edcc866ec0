CREATE TABLE test_update (id INT NOT NULL);
