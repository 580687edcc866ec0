package com.e1c.g5rt.usermanager.dbms.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Обновление БД на одну версию: патчи, применяемые в одной транзакции в порядке добавления.
 */
public final class DatabaseVersionUpdate {

	/**
	 * Патч: запрос по имени или перенесённое действие.
	 */
	record Patch(String queryName, IBackportPatchAction action) {
	}

	private final boolean skip;

	private final boolean backport;

	private final List<Patch> patches = new ArrayList<>();

	private DatabaseVersionUpdate(boolean skip, boolean backport) {
		this.skip = skip;
		this.backport = backport;
	}

	/**
	 * @return обычное обновление
	 */
	public static DatabaseVersionUpdate create() {
		return new DatabaseVersionUpdate(false, false);
	}

	/**
	 * @return обновление из патчей, перенесённых в более ранние ветки
	 */
	public static DatabaseVersionUpdate backport() {
		return new DatabaseVersionUpdate(false, true);
	}

	/**
	 * @return обновление, которое только повышает версию БД
	 */
	public static DatabaseVersionUpdate skip() {
		return new DatabaseVersionUpdate(true, false);
	}

	/**
	 * @param queryName имя запроса, загружаемого рядом с классом, переданным службе обновления
	 * @return this
	 */
	public DatabaseVersionUpdate addPatch(String queryName) {
		patches.add(new Patch(queryName, null));
		return this;
	}

	public DatabaseVersionUpdate addPatch(IBackportPatchAction action) {
		patches.add(new Patch(null, action));
		return this;
	}

	public boolean isSkip() {
		return skip;
	}

	public boolean isBackportUpdate() {
		return backport;
	}

	List<Patch> patches() {
		return Collections.unmodifiableList(patches);
	}
}
