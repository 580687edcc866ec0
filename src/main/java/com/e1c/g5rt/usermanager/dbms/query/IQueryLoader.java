package com.e1c.g5rt.usermanager.dbms.query;

/**
 * Загрузчик текстов запросов из ресурсов.
 */
public interface IQueryLoader {

	/**
	 * Загружает текст запроса из ресурса {@code name + ".sql"}, лежащего рядом с классом.
	 *
	 * @param loader класс, относительно пакета которого ищется ресурс
	 * @param name имя запроса без расширения, может содержать подкаталог: {@code "v18/Query"}
	 * @return текст запроса
	 * @throws QueryLoadException если ресурс не найден или не прочитан
	 */
	String load(Class<?> loader, String name);
}
