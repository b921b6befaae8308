/*
 * Maps one item of a DynamoDB table to a Java object for the AWS mobile DynamoDB mapper. The
 * mapper reads and writes the item through the annotated getters and their matching setters, and
 * each getter names the stored attribute. Email is the hash key, so every saved object needs a
 * non-null email, and two objects with the same email address the same item.
 */
package com.amazonaws.models.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.util.Set;

/**
 * This class represents the data view of a table data in the database. Each
 * attribute has a getter/setter.
 */

@DynamoDBTable(tableName = "fireflyusers-mobilehub-2038108387-table")

public class TableDO {
    /**
     * Numeric attributes are boxed Double rather than double, so an attribute missing from a
     * loaded item stays null instead of silently becoming 0.
     */
    private Double _counter;
    private Double _created;
    /**
     * Held as a Set, so the mapper stores it as a string set; duplicate device names collapse into
     * one and their order is not kept.
     */
    private Set<String> _devices;
    private String _email;
    private String _identityID;
    private Double _lastLogin;
    private String _name;
    private String _provider;
    private String _userID;

    /**
     * The email attribute also serves as the table's hash key, so changing it on a loaded object
     * and saving writes to a different item rather than renaming this one.
     */
    @DynamoDBAttribute(attributeName = "email")
    @DynamoDBHashKey(attributeName = "email")
    public String getEmail() {
        return _email;
    }

    public void setEmail(final String _email) {
        this._email = _email;
    }
    @DynamoDBAttribute(attributeName = "counter")
    public Double getCounter() {
        return _counter;
    }

    public void setCounter(final Double _counter) {
        this._counter = _counter;
    }
    @DynamoDBAttribute(attributeName = "created")
    public Double getCreated() {
        return _created;
    }

    public void setCreated(final Double _created) {
        this._created = _created;
    }
    @DynamoDBAttribute(attributeName = "devices")
    public Set<String> getDevices() {
        return _devices;
    }

    public void setDevices(final Set<String> _devices) {
        this._devices = _devices;
    }
    @DynamoDBAttribute(attributeName = "identityID")
    public String getIdentityID() {
        return _identityID;
    }

    public void setIdentityID(final String _identityID) {
        this._identityID = _identityID;
    }
    /**
     * The stored attribute name uses an underscore, unlike the field and the camel-case attribute
     * names around it, so renaming it here would stop values in existing items from loading into
     * this property.
     */
    @DynamoDBAttribute(attributeName = "last_login")
    public Double getLastLogin() {
        return _lastLogin;
    }

    public void setLastLogin(final Double _lastLogin) {
        this._lastLogin = _lastLogin;
    }
    @DynamoDBAttribute(attributeName = "name")
    public String getName() {
        return _name;
    }

    public void setName(final String _name) {
        this._name = _name;
    }
    @DynamoDBAttribute(attributeName = "provider")
    public String getProvider() {
        return _provider;
    }

    public void setProvider(final String _provider) {
        this._provider = _provider;
    }
    @DynamoDBAttribute(attributeName = "userID")
    public String getUserID() {
        return _userID;
    }

    public void setUserID(final String _userID) {
        this._userID = _userID;
    }

}
