/*
 * Defines the lifecycle states, from not installed through running to crashed.
 */
package com.belvatro

enum class PgState { NOT_INSTALLED, NOT_INITIALIZED, STOPPED, STARTING, RUNNING, STOPPING, CRASHED }
