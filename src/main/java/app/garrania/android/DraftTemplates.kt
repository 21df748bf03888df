package app.garrania.android

/** The template chooser of a draft: the templates offered and the review being shown, if any. */
class DraftTemplates(val rows: List<TemplateRow>, val review: TemplateReview? = null)
