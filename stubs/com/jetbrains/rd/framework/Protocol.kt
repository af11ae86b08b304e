// Stand-in for the client protocol's connection; the models that travel over it hang off it.
package com.jetbrains.rd.framework

class Protocol
