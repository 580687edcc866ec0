package com.e1c.g5rt.usermanager.dbms.upgrade;

/**
 * Патч, перенесённый в более раннюю ветку. Применяется один раз: его идентификатор
 * запоминается в БД, и БД, где он уже применён, его не повторяет.
 */
public interface IBackportPatchAction {

	/**
	 * @return идентификатор патча, под которым он запоминается в БД
	 */
	String updateId();

	void apply(IPatchContext context);
}
