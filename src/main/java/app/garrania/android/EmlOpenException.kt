/*
 * IOException that carries which EmlOpenProblem stopped an email file from opening.
 */
package app.garrania.android

import java.io.IOException

class EmlOpenException(val problem: EmlOpenProblem) : IOException()
