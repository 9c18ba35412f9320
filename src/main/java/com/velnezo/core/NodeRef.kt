package com.velnezo.core

/** Refers to a node by its path index and its node index within that path. */
data class NodeRef(val path: Int, val node: Int)
