/*
 * Holds a user's school entries, role and name; isStudent checks whether the role is STUDENT.
 */
package com.melvaren.scuolabook.model;

public class Profile {
    private EntryList school;
    private Role role;
    private String name;

    public EntryList getSchool() {
        return school;
    }

    public String getName() {
        return name;
    }

    /**
     * False both for TEACHER and when role is null.
     */
    public boolean isStudent() {
        return role == Role.STUDENT;
    }

    public enum Role {
        STUDENT,
        TEACHER,
    }
}
