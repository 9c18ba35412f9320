/*
 * Bundles generated output lines with their estimated run time in seconds and a bounding Rect.
 */
package com.velnezo.core

class GeneratedJob(val lines: List<String>, val estimatedSeconds: Double, val bounds: Rect)
