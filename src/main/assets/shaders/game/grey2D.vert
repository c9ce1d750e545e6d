uniform [PRE:FLOATV] mat4 u_MVPMatrix;
uniform [PRE:COORD] vec2 u_texOffset;
attribute [PRE:FLOATV] vec4 a_vPosition;
attribute [PRE:COORD] vec2 a_texCoord;
varying [PRE:COORD] vec2 v_texCoord;
void main() {
	v_texCoord = a_texCoord + u_texOffset;
	gl_Position = u_MVPMatrix * a_vPosition;
}
