package com.e1c.g5rt.usermanager.dbms.upgrade;

import java.util.Collections;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * План обновления БД: версии по возрастанию, каждая со своим обновлением. Версии могут идти с
 * пропусками.
 */
public final class DatabaseUpgradePlan {

	/**
	 * Шаг плана: обновление и признак нарушения им прямой совместимости.
	 */
	record Step(DatabaseVersionUpdate update, boolean breakForwardCompatibility) {
	}

	private final NavigableMap<Integer, Step> steps = new TreeMap<>();

	/**
	 * @param version версия, на которую обновляет update
	 * @param update обновление
	 * @param breakForwardCompatibility нарушает ли версия прямую совместимость
	 * @return this
	 * @throws IllegalArgumentException если версия уже есть в плане
	 */
	public DatabaseUpgradePlan add(int version, DatabaseVersionUpdate update, boolean breakForwardCompatibility) {
		if (steps.putIfAbsent(version, new Step(update, breakForwardCompatibility)) != null) {
			throw new IllegalArgumentException("Database version " + version + " is given twice in the upgrade plan");
		}
		return this;
	}

	/**
	 * @return последняя версия плана, 0 для пустого плана
	 */
	int latestVersion() {
		return steps.isEmpty() ? 0 : steps.lastKey();
	}

	/**
	 * @return наибольшая версия, нарушающая прямую совместимость, 0 если таких нет
	 */
	int compatibleVersion() {
		return steps.descendingMap().entrySet().stream()
				.filter(step -> step.getValue().breakForwardCompatibility())
				.mapToInt(NavigableMap.Entry::getKey)
				.findFirst()
				.orElse(0);
	}

	/**
	 * @return шаги по возрастанию версий
	 */
	NavigableMap<Integer, Step> steps() {
		return Collections.unmodifiableNavigableMap(steps);
	}
}
