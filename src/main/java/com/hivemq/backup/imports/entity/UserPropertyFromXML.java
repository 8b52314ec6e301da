/*
 * Holds one user property as JAXB reads it from a backup file. Field access binds the XML elements
 * "name" and "value" straight to the fields. The plain getters return the encoded text, and the
 * decoded getters pass it through Base64Text on every call.
 */
package com.hivemq.backup.imports.entity;

import annotations.Nullable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A user property of a backup file: name and value are Base64.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UserPropertyFromXML {

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "value")
    private String value;

    /**
     * JAXB creates the object with this no-argument constructor before it fills the fields.
     */
    public UserPropertyFromXML() {
    }

    public UserPropertyFromXML(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Nothing is cached, so each call decodes the stored text again.
     */
    public @Nullable String getNameDecoded() {
        return Base64Text.decode(name);
    }

    public @Nullable String getValueDecoded() {
        return Base64Text.decode(value);
    }
}
