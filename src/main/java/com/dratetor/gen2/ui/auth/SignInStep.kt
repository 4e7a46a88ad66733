/*
 * Names the three sign-in steps, declared as password, tenant, then code.
 */
package com.dratetor.gen2.ui.auth

enum class SignInStep { PASSWORD, TENANT, CODE }
