/*
 * Wraps one nullable Expositor and adds no fields or behaviour.
 */
package br.com.bratevan.abitrigo2019.bean

class Patrocinador {
    var expositor: Expositor ? = null


}
