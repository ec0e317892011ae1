/*
 * Holds the list of service entries delivered by the service list GET call.
 */
package jp.privara.lab.passmanager.API

data class ServiceList(
    var results : List<ServiceListItem>)
