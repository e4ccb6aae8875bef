/*
 * Three gender values; Person defaults to Unknow when none is set.
 */
package com.welribex.usersystem.enums;

public enum Gender {
	Male, Female, Unknow
}
