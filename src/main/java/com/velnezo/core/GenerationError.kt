/*
 * Exception carrying a JobProblem, using that problem's description as its message.
 */
package com.velnezo.core

class GenerationError(val problem: JobProblem) : Exception(problem.description)
