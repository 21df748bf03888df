/*
 * Read-only record of a template's id, name and revision, plus a scope that may be null.
 */
package app.garrania.android

class TemplateRow(val id: String, val name: String, val scope: String?, val revision: String)
