/*
 * Models one row of a vote-option editor, either the add entry or an input row, and rows are equal
 * when both type and content match.
 */
package com.draratro.android.module.vote.pojo;

import com.weltezo.android.common.gson.ExcludeField;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

public class VoteOption {
    @ExcludeField
    @Type
    public int type;

    public String content;

    public static final VoteOption DEFAULT_ADD_OPTION = new VoteOption(Type.OPTION_ADD, "添加选项");

    /**
     * SOURCE retention keeps this as a compile-time marker for int values; at run time type is a
     * plain int.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int OPTION_ADD = 1;
        int OPTION_INPUT = 2;
    }

    public VoteOption(@Type int type) {
        this.type = type;
    }

    public VoteOption(@Type int type, String content) {
        this.type = type;
        this.content = content;
    }

    @Override
    public String toString() {
        return "VoteOption{" +
                "type=" + type +
                ", content='" + content + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VoteOption that = (VoteOption) o;
        return type == that.type &&
                Objects.equals(content, that.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, content);
    }

    /**
     * Each call returns a new instance, but because equals compares type and content, any two such
     * fresh options are equal.
     */
    public static VoteOption createDefaultInputOption() {
        return new VoteOption(Type.OPTION_INPUT, "");
    }

}
