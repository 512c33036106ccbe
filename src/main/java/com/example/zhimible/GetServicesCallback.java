/*
 * Callback receiving the discovered service identifiers as a list of strings.
 */
package com.example.zhimible;

import java.util.List;

interface GetServicesCallback {
    void callback(List<String> servicesList);
}
